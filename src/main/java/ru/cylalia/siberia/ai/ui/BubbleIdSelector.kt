/*
 * Maps each bubble to its id string, returned unchanged.
 */
package ru.cylalia.siberia.ai.ui

internal object BubbleIdSelector : (ChatBubble) -> String {
    override fun invoke(bubble: ChatBubble): String = bubble.id
}
