/*
 * Turns a per-bubble content-type function into a lookup by index over items.
 */
package ru.cylalia.siberia.ai.ui

internal class ItemContentTypeLookup(
    private val contentType: (ChatBubble) -> Any?,
    private val items: List<ChatBubble>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
