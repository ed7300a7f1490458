package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable
import ru.cylalia.siberia.ai.ui.components.DesignHintBubble

/**
 * Unknown kinds use the fighter hint; !! throws if that key is absent too.
 */
@Composable
internal fun authHintBubble(kind: String): @Composable () -> Unit = {
    val hint = nextHints[kind] ?: nextHints["fighter"]!!
    DesignHintBubble(text = hint)
}
