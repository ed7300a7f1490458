package ru.cylalia.siberia.ai.ui.screens

/**
 * Equality includes selected, so a toggled copy compares unequal to the original.
 */
data class AnketaSelectOption(val value: String, val label: String, val selected: Boolean = false)
