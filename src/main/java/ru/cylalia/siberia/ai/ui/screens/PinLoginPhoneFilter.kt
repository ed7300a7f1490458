package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class PinLoginPhoneFilter(
  private val phone: MutableState<String>,
) : (String) -> Unit {
  // Keeps only digits, spaces and dashes, capped at 13 characters.
  override fun invoke(it: String) {
    // Example: "+7 (912) 345-67-89" becomes "7 912 345-67-"; plus and brackets dropped.
    phone.value =
      it
        .filter { c -> c.isDigit() || c == ' ' || c == '-' }
        .take(13)
  }
}
