package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ClearAnswerAction(
    private val answers: SnapshotStateMap<String, String>,
    private val step: AnketaStepDef,
    private val visible: List<AnketaStepDef>,
    private val draft: MutableState<String>,
    private val stepIndex: MutableIntState,
) : () -> Unit {
    // Skips the current step without an answer and moves on, staying within the visible steps.
    override fun invoke() {
        setDraft(draft, "")
        // Drops any earlier answer so a skipped step saves nothing.
        answers.remove(step.apiKey)
        // On the last visible step the index stays put, so it never goes past the list.
        setStepIndex(stepIndex, (currentStepIndex(stepIndex) + 1).coerceAtMost(visible.lastIndex))
    }
}
