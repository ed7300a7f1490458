/*
 * Cleans typed phone text and writes the result into the shared phone state.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class PhoneInputFilter(private val phoneLocal: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        val digitsSpaces = input.filter { it.isDigit() || it == ' ' || it == '-' }
        // Truncation happens after filtering, so "+7 (912) 345-67-89" becomes "7 912 345-67-".
        phoneLocal.value = digitsSpaces.take(13)
    }
}
