/*
 * Removes the last entered PIN digit; it does nothing while busy is set, and an empty PIN stays
 * empty.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

/** Обработчик удаления последней цифры PIN. */
internal class PinBackspace(
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (busy.value) return
        pin.value = pin.value.dropLast(1)
    }
}
