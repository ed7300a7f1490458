/*
 * Wraps a ColumnScope in a composable function object that renders DesignChatDay with that scope
 * as its receiver.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.cylalia.siberia.ai.ui.components.DesignChatDay

private class ChatDayContent(private val scope: ColumnScope) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        with(scope) { DesignChatDay() }
    }
}
