/*
 * Reply from suggest, holding an empty suggestions list by default.
 */
package ru.cylalia.siberia.ai.data

data class SuggestResponse(
    val ok: Boolean = true,
    val suggestions: List<SuggestItemDto> = emptyList(),
)
