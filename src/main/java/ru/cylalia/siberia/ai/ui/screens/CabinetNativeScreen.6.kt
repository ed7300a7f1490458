package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.data.UserDto
import ru.cylalia.siberia.ai.ui.components.CabHelloTitle
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

@Composable
private fun SupporterFundPanel() {
    Column(Modifier.padding(14.dp)) {
        CabHelloTitle("Фонд", "Помощь организации")
        Text(
            "Реквизиты и информация о сборах — на сайте АНО «Рассвет» или через чат с координатором.",
            color = DesignTokens.muted,
            fontSize = 13.sp,
            fontFamily = appFontFamily,
            lineHeight = 18.sp,
        )
    }
}

private fun cabInitials(user: UserDto?): String {
    val full = user?.profile?.get("fullName")?.toString().orEmpty()
    if (full.isBlank()) return "СИ"
    // Splitting on single spaces leaves empty pieces for repeated spaces, which the filter drops.
    val parts = full.split(" ").filter { it.isNotBlank() }
    return when {
        // Uses the first letters of the first two words; a single word contributes up to two
        // characters instead.
        parts.size >= 2 -> "" + parts[0].first() + parts[1].first()
        parts.isNotEmpty() -> parts[0].take(2)
        else -> "СИ"
    }
}

private fun cabShortName(user: UserDto?): String {
    val full = user?.profile?.get("fullName")?.toString().orEmpty()
    if (full.isBlank()) return "Участник"
    val parts = full.split(" ").filter { it.isNotBlank() }
    return if (parts.size >= 2) {
        // A third word becomes a middle initial; with only two words the trailing space is
        // trimmed, so "Иванов Пётр Сергеевич" gives "Иванов П. С." and "Иванов Пётр" gives "Иванов
        // П.".
        val middle = parts.getOrNull(2)?.let { "${it.first()}." }.orEmpty()
        "${parts[0]} ${parts[1].first()}. $middle".trim()
    } else {
        full
    }
}

private fun cabRoleLine(user: UserDto?): String {
    // cabinetKind wins over userType whenever it is non-null.
    val type = user?.cabinetKind ?: user?.userType
    val relation = user?.profile?.get("relation")?.toString().orEmpty()
    return when (type) {
        "supporter" -> "Сторонник · волонтёр"
        "family_fallen", "relative", "family_veteran" -> "Родственник" + if (relation.isNotBlank()) " · $relation" else ""
        else -> "Участник СВО · член организации"
    }
}

private fun cabStatusBadge(user: UserDto?): String = when (user?.verificationStatus) {
    "verified" -> if (user?.cabinetKind == "supporter" || user?.userType == "supporter") "Активен" else "Проверен"
    "documents_pending", "review" -> "На проверке"
    "rejected" -> "Отклонено"
    else -> "Заполните анкету"
}

// Label of a request status plus two display flags.
private fun statusPill(status: String?): Triple<String, Boolean, Boolean> {
    // Matching is case-insensitive; null or unknown statuses show as in progress.
    return when (status?.lowercase()) {
        "closed", "answered", "done" -> Triple("Ответ дан", true, false)
        "new" -> Triple("Новая", false, true)
        else -> Triple("В работе", false, true)
    }
}
