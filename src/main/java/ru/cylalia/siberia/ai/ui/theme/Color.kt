package ru.cylalia.siberia.ai.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * These values duplicate ones in DesignTokens, so changing one copy leaves the other unchanged.
 */
val Navy = Color(0xFF1A2B4A)
val NavyDeep = Color(0xFF0F1A2E)
val NavyMid = Color(0xFF243B61)

val Gold = Color(0xFFC9A84C)
val GoldSoft = Color(0xFFE8D5A0)
val Sand = Color(0xFFF4F2E9)
val Muted = Color(0xFF64748B)

val SiberiaLightColors =
    lightColorScheme(
        primary = Navy,
        onPrimary = Color.White,
        secondary = Gold,
        onSecondary = NavyDeep,
        background = Sand,
        onBackground = NavyDeep,
        surface = Color.White,
        onSurface = NavyDeep,
    )

/**
 * Only four roles are set here. Secondary and the on-colors for background and surface keep the
 * Material dark defaults.
 */
val SiberiaDarkColors =
    darkColorScheme(
        primary = Gold,
        onPrimary = NavyDeep,
        background = NavyDeep,
        surface = Navy,
    )
