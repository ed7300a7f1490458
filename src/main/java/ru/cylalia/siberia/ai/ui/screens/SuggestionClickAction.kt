package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

/** Выбор подсказки: скрывает меню до следующей правки и передаёт выбранный вариант. */
internal class SuggestionClickAction(
    private val onChange: (String) -> Unit,
    private val option: String,
    private val suppressUntilEdit: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Both flags are set before onChange runs, so that update already sees the menu closed and
        // suppressed.
        suppressUntilEdit.value = true
        open.value = false
        onChange(option)
    }
}
