package ru.cylalia.siberia.ai.ui.screens

/**
 * Equality includes pressed, so a toggled copy compares unequal to the original.
 */
data class AnketaSelectOption(val value: String, val label: String, val pressed: Boolean = false)
