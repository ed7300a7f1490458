package ru.cylalia.siberia.ai.ui.theme

import androidx.compose.ui.graphics.Color

/** Палитра приложения. */
object DesignTokens {
    val Navy = Color(0xFF1A2B4A)
    val NavyMid = Color(0xFF243B61)
    val NavyDeep = Color(0xFF0F1A2E)
    val Gold = Color(0xFFC9A84C)
    val GoldSoft = Color(0xFFE8D5A0)
    val Sand = Color(0xFFF4F2E9)
    val SandDeep = Color(0xFFEFE6D6)
    val Surface = Color(0xFFFFFFFF)
    val Text = Color(0xFF1E293B)
    val Muted = Color(0xFF64748B)
    /**
     * The top byte is alpha: 0x14 is 20/255, about 8% Navy. Lines therefore tint whatever lies
     * beneath them.
     */
    val Line = Color(0x141A2B4A)
    val ShadowCard = Color(0x0D0F1A2E)
    val ShadowBubble = Color(0x0A0F1A2E)
    val GoldRing = Color(0x40C9A84C)
    val HintBg = Color(0x1AC9A84C)
    val HintBorder = Color(0x38C9A84C)
}
