package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.data.UserDto
import ru.cylalia.siberia.ai.ui.components.CabHelloTitle
import ru.cylalia.siberia.ai.ui.components.CabProfileCard
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

@Composable
private fun ProfilePanel(dto: UserDto?, onLogout: () -> Unit) {
    // A null dto, a profile without "fullName" or a null value under that key all show the dash;
    // any other value is shown through toString().
    val fullName = dto?.profile?.get("fullName")?.toString() ?: "—"
    // Scrolling comes before padding, so the 14dp inset scrolls with the content and the logout
    // button stays reachable when the card is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CabHelloTitle("Профиль", "Ваши данные")
        // Rows appear in list order; each direct dto lookup falls back to the dash when dto or its
        // key is missing.
        CabProfileCard(
            listOf(
                "ФИО" to fullName,
                "Роль" to cabRoleLine(dto),
                "Телефон" to (dto?.phone ?: "—"),
                "Регион" to (dto?.profile?.get("region")?.toString() ?: "—"),
                "Членство" to (dto?.profile?.get("anketaTicket")?.toString() ?: "—"),
                "Статус" to cabStatusBadge(dto),
            ),
        )
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onLogout) { Text("Выйти из аккаунта") }
    }
}

@Composable
private fun SupporterEventsPanel() {
    // This column neither fills the screen nor scrolls, since it holds only a title and one fixed
    // line.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CabHelloTitle("События", "Мероприятия организации")
        Text(
            text = "Актуальные мероприятия появятся здесь после публикации на сайте.",
            color = DesignTokens.muted,
            fontSize = 13.sp,
            fontFamily = appFontFamily,
            lineHeight = 18.sp,
        )
    }
}
