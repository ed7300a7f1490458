/*
 * Callback that stores each received list in the state holder, replacing its previous value.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class PinLoginSmsSink(
  private val sms: MutableState<List<String>?>,
) : (List<String>) -> Unit {
  override fun invoke(it: List<String>) {
    sms.value = it
  }
}
