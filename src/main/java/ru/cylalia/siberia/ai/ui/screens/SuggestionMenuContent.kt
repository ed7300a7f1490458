/*
 * Renders one dropdown item per current suggestion. Clicking an item sets the suppress flag,
 * closes the menu through the shared open state, and then passes that text to onChange.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Содержимое выпадающего меню подсказок: по пункту на каждый вариант. */
internal class SuggestionMenuContent(
    private val suggestions: MutableState<List<String>>,
    private val suppressUntilEdit: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
    private val onChange: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        suggestions.value.forEach { s ->
            val onClick = remember(suppressUntilEdit, open, onChange, s) {
                SuggestionClickAction(onChange, s, suppressUntilEdit, open)
            }
            DropdownMenuItem(
                text = { SuggestionText(s) },
                onClick = onClick,
            )
        }
    }
}
