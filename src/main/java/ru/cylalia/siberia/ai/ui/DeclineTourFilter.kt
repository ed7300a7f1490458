/*
 * Predicate that is true only for bubbles with tourInvite set.
 */
package ru.cylalia.siberia.ai.ui

internal object DeclineTourFilter : (ChatBubble) -> Boolean {
    override fun invoke(bubble: ChatBubble): Boolean = bubble.tourInvite
}
