/*
 * Matches only the bubble whose id equals the stored typingId.
 */
package ru.cylalia.siberia.ai.ui

internal class SendTypingMatcher(private val typingId: String) : (ChatBubble) -> Boolean {
    override fun invoke(bubble: ChatBubble): Boolean = bubble.id == typingId
}
