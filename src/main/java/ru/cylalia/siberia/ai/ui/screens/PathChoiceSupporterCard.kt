package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable

/**
 * Third card, numbered "03"; selecting it always sends "supporter" regardless of text.
 */
@Composable
private fun PathChoiceSupporterCard(onPick: (String) -> Unit) = PathCard(
    num = "03",
    title = "Сторонник, волонтёр",
    text = "Хотите быть рядом и помогать — без погон. Анкета простая, кабинет открывается сразу. Добро пожаловать.",
    accent = false,
    onClick = { onPick("supporter") },
)
