/*
 * Wraps DesignChatDay in a private composable that takes a column scope.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.cylalia.siberia.ai.ui.components.DesignChatDay

@Composable
private fun PathChoiceDayContent(scope: ColumnScope) {
    // The with call makes scope the receiver, so ColumnScope calls resolve here.
    with(scope) { DesignChatDay() }
}
