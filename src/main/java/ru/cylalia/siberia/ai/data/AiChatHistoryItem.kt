/*
 * Holds one earlier chat turn as a role string and its text.
 */
package ru.cylalia.siberia.ai.data

data class AiChatHistoryItem(
    val role: String,
    val content: String,
)
