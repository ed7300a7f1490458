package ru.cylalia.siberia.ai.ui.screens

/** Пустой обработчик строки — один общий Function1. */
internal object NoOpStringAction : (String) -> Unit {
    /**
     * The value is discarded and no state is touched.
     */
    override fun invoke(value: String) = Unit
}
