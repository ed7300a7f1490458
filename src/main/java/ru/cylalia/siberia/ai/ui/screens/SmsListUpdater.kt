/*
 * Callback that replaces the sms state's whole list with each list it receives.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class SmsListUpdater(
    private val sms: MutableState<List<String>>,
) : (List<String>) -> Unit {
    override fun invoke(value: List<String>) {
        sms.value = value
    }
}
