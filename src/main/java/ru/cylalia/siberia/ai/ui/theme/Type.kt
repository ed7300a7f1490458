/*
 * Sets the app-wide font: one font family loaded from the bundled resource, and a Material
 * typography built on it.
 */
package ru.cylalia.siberia.ai.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import ru.cylalia.siberia.ai.R

/** The app's font family (res/font/manrope). */
val appFontFamily = FontFamily(Font(R.font.manrope))

/** Material typography with every style set in the app's font family. */
val AppTypography = Typography().let { t ->
    fun TextStyle.app() = copy(fontFamily = appFontFamily)
    // Each of the fifteen styles is copied from the default Typography with only the family
    // replaced, so sizes, weights and line heights keep their Material defaults.
    Typography(
        displayLarge = t.displayLarge.app(), displayMedium = t.displayMedium.app(), displaySmall = t.displaySmall.app(),
        headlineLarge = t.headlineLarge.app(), headlineMedium = t.headlineMedium.app(), headlineSmall = t.headlineSmall.app(),
        titleLarge = t.titleLarge.app(), titleMedium = t.titleMedium.app(), titleSmall = t.titleSmall.app(),
        bodyLarge = t.bodyLarge.app(), bodyMedium = t.bodyMedium.app(), bodySmall = t.bodySmall.app(),
        labelLarge = t.labelLarge.app(), labelMedium = t.labelMedium.app(), labelSmall = t.labelSmall.app(),
    )
}
