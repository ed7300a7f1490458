package ru.cylalia.siberia.ai.ui

/**
 * Only id, role and text are required; the three flags default to false.
 */
internal data class ChatBubble(
    val id: String,
    val role: String,
    val text: String,
    val typing: Boolean = false,
    val error: Boolean = false,
    val tourInvite: Boolean = false, // предложение пройти интерактивный тур кабинета (кнопки в пузыре)
)
