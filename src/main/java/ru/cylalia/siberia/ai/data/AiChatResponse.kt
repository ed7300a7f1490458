/*
 * Chat reply with a success flag, optional reply text, agent name and untyped detail.
 */
package ru.cylalia.siberia.ai.data

data class AiChatResponse(
    val ok: Boolean = true,
    val reply: String? = null,
    val agentName: String? = null,
    val detail: Any? = null,
)
