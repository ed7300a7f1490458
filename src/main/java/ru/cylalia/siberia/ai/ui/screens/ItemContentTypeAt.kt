/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package ru.cylalia.siberia.ai.ui.screens

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
