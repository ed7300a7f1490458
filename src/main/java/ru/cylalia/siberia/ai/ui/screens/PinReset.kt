/*
 * Clears both PIN entries and the error and returns to the create phase; it is ignored while busy
 * is set, so state is not reset during a running registration request.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

/** Обработчик сброса PIN к начальному состоянию создания. */
internal class PinReset(
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val pinFirst: MutableState<String>,
    private val pinPhase: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (busy.value) return
        pin.value = ""
        pinFirst.value = ""
        pinPhase.value = "create"
        error.value = null
    }
}
