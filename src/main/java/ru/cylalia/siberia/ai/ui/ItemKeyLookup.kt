/*
 * Turns a per-bubble key function into a lookup by index over items.
 */
package ru.cylalia.siberia.ai.ui

internal class ItemKeyLookup(
    private val key: (ChatBubble) -> Any,
    private val items: List<ChatBubble>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
