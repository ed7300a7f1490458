/*
 * Body for suggest, asking for seven address suggestions by default.
 */
package ru.cylalia.siberia.ai.data

data class SuggestRequest(
    val query: String,
    val count: Int = 7,
    val type: String = "address",
)
