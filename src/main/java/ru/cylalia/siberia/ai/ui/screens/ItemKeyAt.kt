package ru.cylalia.siberia.ai.ui.screens

// Ключ элемента по индексу: применяет [key] к элементу списка.
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
