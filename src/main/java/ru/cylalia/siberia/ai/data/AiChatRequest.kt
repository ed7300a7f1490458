/*
 * Carries a new chat message plus earlier turns, with an empty history by default.
 */
package ru.cylalia.siberia.ai.data

data class AiChatRequest(
    val message: String,
    val history: List<AiChatHistoryItem> = emptyList(),
)
