package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class DraftTextChanged(
    private val draft: MutableState<String>
): (String) -> Unit {
    /**
     * Writes each edit straight into draft, with no trimming or validation.
     * Every keystroke replaces draft whole; nothing is filtered or trimmed here.
     */
    override fun invoke(it: String) {
        draft.value = it
    }
}
