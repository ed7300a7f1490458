/*
 * Picks the hint about what follows registration for a path kind and shows it in a
 * DesignHintBubble.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable
import ru.cylalia.siberia.ai.ui.components.DesignHintBubble

/**
 * Any kind missing from nextHints gets the fighter text; the !! holds because that key is defined
 * in the map below.
 */
@Composable
internal fun authHintBubble(kind: String): @Composable () -> Unit = {
    val hint = nextHints[kind] ?: nextHints["fighter"]!!
    DesignHintBubble(text = hint)
}

// What comes after registration, by path kind.
private val nextHints = mapOf(
    "fighter" to "Дальше — анкета ветерана: документы, удостоверение и подпись по SMS. Кабинет откроется после проверки.",
    "relative" to "Дальше — анкета родственника: данные участника СВО и подпись по SMS. Кабинет откроется после проверки.",
    "supporter" to "Дальше — короткая анкета сторонника. Кабинет волонтёра откроется сразу.",
)
