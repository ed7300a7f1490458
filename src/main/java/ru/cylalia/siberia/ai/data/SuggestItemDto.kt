/*
 * One entry of SuggestResponse; both text fields are nullable.
 */
package ru.cylalia.siberia.ai.data

data class SuggestItemDto(
    val value: String? = null,
    val unrestricted_value: String? = null,
)
