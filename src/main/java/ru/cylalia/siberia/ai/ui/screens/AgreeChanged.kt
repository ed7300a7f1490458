/*
 * Function object that copies each checkbox value into the shared agree state.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class AgreeChanged(
    private val agree: MutableState<Boolean>
): (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        agree.value = checked
    }
}
