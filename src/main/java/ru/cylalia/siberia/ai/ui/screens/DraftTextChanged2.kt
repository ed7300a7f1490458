package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class DraftTextChanged2(
    private val draft: MutableState<String>
): (String) -> Unit {
    /**
     * Writes each edit straight into draft, with no trimming or validation.
     */
    override fun invoke(it: String) {
        draft.value = it
    }
}
