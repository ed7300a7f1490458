/*
 * Content-type function that returns null for every bubble, whatever its fields.
 */
package ru.cylalia.siberia.ai.ui

internal object ItemsDefaultContentType : (ChatBubble) -> Any? {
    override fun invoke(bubble: ChatBubble): Any? = null
}
