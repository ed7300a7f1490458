/*
 * Composable row-label lambda whose text depends only on the isProfilePhoto flag fixed at
 * construction.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.cylalia.siberia.ai.ui.theme.navy

internal class CameraButtonLabel(
    private val isProfilePhoto: Boolean
): @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The label is picked from the constructor flag alone; the RowScope argument is unused,
        // and the text is always semi-bold in the theme's navy color.
        Text(
            text = if (isProfilePhoto)
                "Фронтальная камера" else "Сфотографировать",
            fontWeight = FontWeight.SemiBold,
            color = navy,
        )
    }
}
