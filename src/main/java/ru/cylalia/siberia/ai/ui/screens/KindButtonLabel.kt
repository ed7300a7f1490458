/*
 * Composable button label whose text depends only on the kind string.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class KindButtonLabel(
    private val kind: String
): @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only the exact string "supporter" selects the first label; any other kind, including an
        // empty one, gets the second, drawn extra-bold.
        Text(
            text = if (kind == "supporter")
                "Перейти в кабинет" else "Понятно",
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
