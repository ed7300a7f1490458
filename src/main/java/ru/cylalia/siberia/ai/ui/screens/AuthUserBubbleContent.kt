/*
 * Shows the given pretty text in the auth screen as a user bubble.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable

import ru.cylalia.siberia.ai.ui.components.DesignUserBubble

@Composable
internal fun AuthUserBubbleContent(pretty: String) {
    DesignUserBubble(pretty)
}
