/*
 * Holds two fixed, ordered CabTabItem lists, member and supporter, which share the overview and
 * profile ids.
 */
package ru.cylalia.siberia.ai.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person

object CabTabs {
    /**
     * Four tabs, with overview first and profile second; the supporter list puts profile last.
     */
    val member = listOf(
        CabTabItem("overview", "Обзор", Icons.Default.Home),
        CabTabItem("profile", "Профиль", Icons.Default.Person),
        CabTabItem("chat", "Чат", Icons.AutoMirrored.Filled.Chat),
        CabTabItem("membership", "Членство", Icons.Default.Badge),
    )
    /**
     * Also four tabs; because ids repeat across the two lists, an id such as profile is unique
     * only within one list.
     */
    val supporter = listOf(
        CabTabItem("overview", "Обзор", Icons.Default.Home),
        CabTabItem("events", "События", Icons.Default.CalendarMonth),
        CabTabItem("fund", "Фонд", Icons.Default.Favorite),
        CabTabItem("profile", "Профиль", Icons.Default.Person),
    )
}
