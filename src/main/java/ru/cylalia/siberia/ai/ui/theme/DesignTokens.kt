/*
 * Groups the app palette as named values on one object, so composables can read colors directly
 * instead of through the Material color scheme.
 */
package ru.cylalia.siberia.ai.ui.theme

import androidx.compose.ui.graphics.Color

/** Палитра приложения. */
object DesignTokens {
    val navy = Color(0xFF1A2B4A)
    val navyMid = Color(0xFF243B61)
    val navyDeep = Color(0xFF0F1A2E)
    val gold = Color(0xFFC9A84C)
    val goldSoft = Color(0xFFE8D5A0)
    val sand = Color(0xFFF4F2E9)
    val sandDeep = Color(0xFFEFE6D6)
    val surface = Color(0xFFFFFFFF)
    val text = Color(0xFF1E293B)
    val muted = Color(0xFF64748B)
    /**
     * From here on the top byte is below FF, so these colors are translucent and blend with what
     * lies beneath.
     */
    val line = Color(0x141A2B4A)
    val shadowCard = Color(0x0D0F1A2E)
    val shadowBubble = Color(0x0A0F1A2E)
    val goldRing = Color(0x40C9A84C)
    val hintBg = Color(0x1AC9A84C)
    val hintBorder = Color(0x38C9A84C)
}
