/*
 * Defines path card 01, for veterans, and reports the pick through a callback.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.Composable

/**
 * Tapping the card passes the fixed key "fighter" to onPick, and the card is not accented.
 */
@Composable
private fun PathChoiceFighterCard(onPick: (String) -> Unit) = PathCard(
    num = "01",
    title = "Ветеран, участник СВО",
    text = "Полный путь в организацию. Анкета детальная — мы проверяем статус. После подтверждения — личный кабинет и поддержка члена организации.",
    accent = false,
    onClick = { onPick("fighter") },
)
