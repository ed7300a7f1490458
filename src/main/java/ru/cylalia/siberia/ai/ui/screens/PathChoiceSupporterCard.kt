package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable

/**
 * Third card, numbered "03"; selecting it always sends "supporter" regardless of desc.
 */
@Composable
private fun PathChoiceSupporterCard(onPick: (String) -> Unit) = PathCard(
    num = "03",
    title = "Сторонник, волонтёр",
    desc = "Хотите быть рядом и помогать — без погон. Анкета простая, кабинет открывается сразу. Добро пожаловать.",
    isCurrent = false,
    onClick = { onPick("supporter") },
)
