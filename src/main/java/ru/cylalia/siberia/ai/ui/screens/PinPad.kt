/*
 * Draws the PIN entry: four status dots and a 4×3 keypad that reports presses through three
 * callbacks. Neither composable holds state. The caller passes the typed length and the error flag
 * to the dots and decides what each key does, so the dots follow the keypad only through the
 * caller's own PIN state.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/** Четыре точки PIN: заполнены по длине введённого, красные при ошибке. */
@Composable
fun PinDots(length: Int, error: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
    ) {
        // There are always four dots whatever the length. Length 2 without an error fills the
        // first two, and any length above 4 fills all four.
        repeat(4) { i ->
            val on = if (error) Color(0xFFB91C1C) else DesignTokens.navy
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (i < length || error) on else Color.Transparent)
                    .border(2.dp, if (i < length || error) on else DesignTokens.muted.copy(alpha = 0.4f), CircleShape),
            )
        }
    }
}

/** Цифровая клавиатура PIN: 1–9, «Сброс», 0, «Стереть». */
@Composable
fun PinPad(onKey: (String) -> Unit, onDelete: () -> Unit, onReset: () -> Unit) {
    // The layout is fixed at twelve keys, with the two word keys on either side of 0 in the bottom
    // row.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Сброс", "0", "Стереть"))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { key ->
                    val digit = key.length == 1
                    Box(
                        Modifier
                            .weight(1f)
                            .height(56.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (digit) DesignTokens.sand else Color.Transparent)
                            .clickable(role = Role.Button) {
                                // Each word key goes to its own callback. Every other key is a
                                // digit and is passed to onKey as its string.
                                when (key) {
                                    "Сброс" -> onReset()
                                    "Стереть" -> onDelete()
                                    else -> onKey(key)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            key,
                            color = if (digit) DesignTokens.navyDeep else DesignTokens.navy,
                            fontSize = if (digit) 22.sp else 13.sp,
                            fontWeight = if (digit) FontWeight.ExtraBold else FontWeight.Bold,
                            fontFamily = appFontFamily,
                        )
                    }
                }
            }
        }
    }
}
