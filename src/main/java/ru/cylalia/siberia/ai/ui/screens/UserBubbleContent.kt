/*
 * Wraps a title string in a composable function object that renders DesignUserBubble with that
 * title when invoked.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable
import ru.cylalia.siberia.ai.ui.components.DesignUserBubble

private class UserBubbleContent(private val title: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DesignUserBubble(title)
    }
}
