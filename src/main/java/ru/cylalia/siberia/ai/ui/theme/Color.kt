/*
 * Declares the brand colors and builds the light and dark Material 3 color schemes from them;
 * SiberiaAiTheme passes the light scheme to MaterialTheme.
 */
package ru.cylalia.siberia.ai.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val navy = Color(0xFF1A2B4A)
val NavyDeep = Color(0xFF0F1A2E)
val NavyMid = Color(0xFF243B61)

val gold = Color(0xFFC9A84C)
val GoldSoft = Color(0xFFE8D5A0)
val sand = Color(0xFFF4F2E9)
val muted = Color(0xFF64748B)

val SiberiaLightColors =
    lightColorScheme(
        primary = navy,
        onPrimary = Color.White,
        secondary = gold,
        onSecondary = NavyDeep,
        background = sand,
        onBackground = NavyDeep,
        surface = Color.White,
        onSurface = NavyDeep,
    )

/**
 * Sets only four roles, so every other role, including secondary and the colors drawn on
 * background and surface, keeps the darkColorScheme defaults.
 */
val SiberiaDarkColors =
    darkColorScheme(
        primary = gold,
        onPrimary = NavyDeep,
        background = NavyDeep,
        surface = navy,
    )
