/*
 * One cabinet option with kind, label and user type, each nullable.
 */
package ru.cylalia.siberia.ai.data

data class CabinetChoiceDto(
    val cabinetKind: String? = null,
    val label: String? = null,
    val userType: String? = null,
)
