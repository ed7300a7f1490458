/*
 * Defines path card 02, for relatives, and reports the pick through a callback.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable

/**
 * A click calls onPick with the fixed key "relative", and accent is off, as on card 01.
 */
@Composable
private fun PathChoiceRelativeCard(onPick: (String) -> Unit) = PathCard(
    num = "02",
    title = "Родственник участника СВО",
    text = "Анкета, заявление и согласие — подпись через SMS. После проверки — личный кабинет и связь с организацией.",
    accent = false,
    onClick = { onPick("relative") },
)
