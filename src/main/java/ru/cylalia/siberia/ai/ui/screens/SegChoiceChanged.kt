/*
 * Function object that writes each chosen segment string into segChoice unchanged.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class SegChoiceChanged(
    private val segChoice: MutableState<String>
): (String) -> Unit {
    override fun invoke(it: String) {
        segChoice.value = it
    }
}
