/*
 * Holds one slide's texts, with showAccent kept separate from the nullable accent.
 */
package ru.cylalia.siberia.ai.ui.screens

internal data class SlideData(val eyebrow: String, val title: String, val accent: String?, val text: String, val showAccent: Boolean)
