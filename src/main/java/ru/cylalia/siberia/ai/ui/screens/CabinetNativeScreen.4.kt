package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import ru.cylalia.siberia.ai.data.UserDto
import ru.cylalia.siberia.ai.ui.components.CabHelloTitle
import ru.cylalia.siberia.ai.ui.components.CabListItem
import ru.cylalia.siberia.ai.ui.components.CabMemCard
import ru.cylalia.siberia.ai.ui.components.CabPanelBack
import ru.cylalia.siberia.ai.ui.components.CabSectionTitle
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

@Composable
private fun TopicPicker(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Empty options are skipped, so a blank row is never drawn and an empty string can never
        // be chosen by tapping. A row is highlighted only when it equals selected exactly. If
        // selected matches no option, no row is highlighted.
        options.filter { it.isNotEmpty() }.forEach { o ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected == o) DesignTokens.navy else Color.White)
                    .border(1.dp, DesignTokens.line, RoundedCornerShape(12.dp))
                    .clickable { onSelect(o) }
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    o,
                    color = if (selected == o) Color.White else DesignTokens.text,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = appFontFamily,
                )
            }
        }
    }
}

@Composable
private fun MembershipPanel(dto: UserDto?, onBack: () -> Unit) {
    // Falls back to a dash when the dto, its profile or the "anketaTicket" entry is missing.
    val ticket = dto?.profile?.get("anketaTicket")?.toString() ?: "—"
    // Only the exact status "verified" counts as confirmed. A null dto or any other status shows
    // "На проверке".
    val confirmed = dto?.verificationStatus == "verified"
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CabPanelBack(onBack)
        CabHelloTitle("Членство", "Статус в организации")
        CabMemCard(ticket, if (confirmed) "Подтверждён" else "На проверке", confirmed)
        CabSectionTitle("Документы")
        listOf(
            "Анкета" to "PDF · подписана SMS",
            "Заявление" to "PDF",
            "Согласие на ПДн" to "PDF",
        ).forEach { (t, s) ->
            CabListItem(t, s, "→")
        }
    }
}

@Composable
private fun HistoryPanel(onBack: () -> Unit) {
    val steps = listOf(
        Triple("Офис", "Валидация по участку и функции", "06.01.2026"),
        Triple("Электрогорск", "Отправка на Москву (Moscow Region Seller ID)", "10–11 января"),
        Triple("Шереметьево", "Принято на обработку (ГТД)", "12.01.2026"),
    )
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CabPanelBack(onBack)
        CabHelloTitle("История отправок", "Маршрут и даты передачи")
        // The count follows the list size, so the three steps give "3 записей".
        CabMemCard("Отправки", "${steps.size} записей", false)
        // Numbering starts at 1. The date appears both at the end of the subtitle and in the
        // trailing slot.
        steps.forEachIndexed { i, (a, b, c) ->
            CabListItem(
                "${i + 1}. $a",
                "$b — $c",
                c,
            )
        }
    }
}

@Composable
private fun FormsTabSection() {
    val bundle = listOf(
        "СВХ" to "наименование, адрес, таможня",
        "Таможня" to "номер поста",
        "Страна происхождения" to "вручную",
        "Сортировка" to "автоматически при печати",
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        CabSectionTitle("Пакет шаблонов")
        bundle.forEach { (t, s) ->
            CabListItem(t, s, "", false)
        }
    }
}

private fun fmtPrice(p: Double?): String {
    val x = p ?: 0.0
    // A null price shows as 0. Values within 0.01 of a whole number drop the decimals, e.g. 12.004
    // becomes "12 SV", while 12.5 becomes "12.50 SV". Locale.US keeps the dot as the decimal
    // separator whatever the device locale.
    return if (abs(x - Math.rint(x)) < 0.01) "${x.toInt()} SV" else String.format(Locale.US, "%.2f SV", x)
}

@Composable
private fun OpsLogicSection() {
    // Карточки по 2 в ряд
    val tiles: List<Pair<String, String>> = listOf(
        "Инструменты" to "Набор инструментов — из пула вашего ПВЗ",
        "Доставка в пункты" to "Подготовка пакета к передаче в логистику",
        "Дронище" to "Запуск разового дрону по городской маршрутке (кейс)",
    )
    // Splits the tiles into rows of two: three tiles become rows of sizes 2 and 1.
    val rows = tiles.chunked(2)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CabSectionTitle("Логические операции")
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { (a, b) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(1.dp, DesignTokens.line, RoundedCornerShape(14.dp))
                            .clickable { }
                            .padding(12.dp),
                    ) {
                        Column {
                            Text(a, fontWeight = FontWeight.Bold, color = DesignTokens.navy, fontSize = 14.sp, fontFamily = appFontFamily)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                b, fontSize = 12.sp, color = Color(0xFF64748B), lineHeight = 16.sp, fontFamily = appFontFamily
                            )
                        }
                    }
                }
                // With three tiles the last row holds only one, so this weighted spacer takes the
                // empty half and keeps the lone tile the same width as the tiles above it.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
