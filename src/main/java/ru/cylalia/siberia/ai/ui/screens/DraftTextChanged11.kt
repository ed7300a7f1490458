package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class DraftTextChanged11(
    private val draft: MutableState<String>
): (String) -> Unit {
    /**
     * Every keystroke replaces draft whole; nothing is filtered or trimmed here.
     */
    override fun invoke(it: String) {
        draft.value = it
    }
}
