/*
 * Wraps content in MaterialTheme with the light scheme and AppTypography, then sets the default
 * text style that Text calls without an explicit style inherit.
 */
package ru.cylalia.siberia.ai.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

@Composable
fun SiberiaAiTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = SiberiaLightColors,
        typography = AppTypography,
    ) {
        // Nested inside MaterialTheme, so this value takes precedence over the default text style
        // MaterialTheme provides.
        CompositionLocalProvider(
            // Текст по умолчанию — семейство шрифтов приложения
            LocalTextStyle provides TextStyle(fontFamily = appFontFamily, fontWeight = FontWeight.Normal),
        ) {
            content()
        }
    }
}
