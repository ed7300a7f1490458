package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.data.ApplicationDto
import ru.cylalia.siberia.ai.data.UserDto
import ru.cylalia.siberia.ai.ui.components.CabActionCard
import ru.cylalia.siberia.ai.ui.components.CabHelloTitle
import ru.cylalia.siberia.ai.ui.components.CabListItem
import ru.cylalia.siberia.ai.ui.components.CabSectionTitle
import ru.cylalia.siberia.ai.ui.components.CabStatsRow
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily
import ru.cylalia.siberia.ai.ui.tour.cabinetTourTarget

// Overview panel: greeting, stats, action cards and the application list, chosen by the user's role.
@Composable
private fun OverviewPanel(
    user: UserDto?,
    apps: List<ApplicationDto>,
    isSupporter: Boolean,
    isRelative: Boolean,
    tourTargets: Map<String, Rect>,
    activeTourKey: String? = null,
    onLegal: () -> Unit,
    onInquiry: () -> Unit,
    onMembership: () -> Unit,
    onDocs: () -> Unit,
    onContinueAnketa: () -> Unit,
) {
    // Counts statuses shown as "in progress". Only the last branch displays this count. "new" must
    // match exactly here, while the other checks ignore case.
    val active = apps.count { a ->
        val s = a.status.orEmpty()
        s == "new" || s.contains("work", true) || s.contains("работ", true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        // Branches are checked in order, so a user flagged as both supporter and relative gets the
        // supporter layout.
        when {
            isSupporter -> {
                CabHelloTitle("Спасибо, что с нами", "Кабинет волонтёра")
                CabStatsRow(
                    labelsTriple = Triple("События", "Заявки", "Профиль"),
                    valuesTriple = Triple(
                        "—",
                        apps.size.toString(),
                        if (user?.verificationStatus == "verified") "✓" else "…",
                    ),
                )
                CabActionCard("Мероприятия", "Автопробег, сборы, встречи", Icons.Default.CalendarMonth) { }
                CabActionCard("Музей СВО", "Помощь на экскурсиях", Icons.Default.Assignment) { }
                CabActionCard("Помощь фонду", "Реквизиты и сборы", Icons.Default.Favorite) { }
                CabSectionTitle("Ближайшие события")
                Text(
                    text = "Список событий появится здесь после публикации на сайте.",
                    color = DesignTokens.muted,
                    fontSize = 13.sp,
                    fontFamily = appFontFamily,
                )
            }
            isRelative -> {
                CabHelloTitle("Кабинет семьи", "Поддержка рядом")
                CabStatsRow(
                    labelsTriple = Triple("Обращения", "Документы", "Членство*"),
                    valuesTriple = Triple(
                        apps.size.toString(),
                        if (user?.verificationStatus == "verified") "✓" else "…",
                        "—",
                    ),
                    modifier = cabinetTourTarget(Modifier, "stats", tourTargets, activeTourKey),
                )
                Text(
                    text = "* Членство организации — путь участника СВО, не родственника.",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = DesignTokens.muted,
                    fontSize = 11.sp,
                    fontFamily = appFontFamily,
                )
                CabActionCard(
                    "Юридическая помощь",
                    "Для семей военнослужащих",
                    Icons.Default.Gavel,
                    cabinetTourTarget(Modifier, "legal", tourTargets, activeTourKey),
                    onLegal,
                )
                CabActionCard(
                    "Другие вопросы",
                    "Сопровождение и поддержка",
                    Icons.AutoMirrored.Filled.Chat,
                    cabinetTourTarget(Modifier, "inquiry", tourTargets, activeTourKey),
                    onInquiry,
                )
                // Relatives reuse the "membership" tour key on their documents card, which calls
                // onDocs rather than onMembership. A tour step for that key points here.
                CabActionCard(
                    "Мои документы",
                    "Анкета, заявление, согласие",
                    Icons.Default.Assignment,
                    cabinetTourTarget(Modifier, "membership", tourTargets, activeTourKey),
                    onDocs,
                )
                CabSectionTitle("Мои обращения")
            }
            else -> {
                CabHelloTitle("Добро пожаловать", "Ваш кабинет")
                // Shown only while verification is "pending" and the profile has no non-blank
                // "fullName". A null user or a null profile map counts as missing the name only
                // when the status check passes. A null user never passes it.
                val showAnketa = user?.verificationStatus == "pending" &&
                    user?.profile?.get("fullName")?.toString().isNullOrBlank()
                if (showAnketa) {
                    CabActionCard(
                        "Продолжить анкету",
                        "Завершите регистрацию в приложении",
                        Icons.Default.Assignment,
                    ) { onContinueAnketa() }
                }
                CabStatsRow(
                    labelsTriple = Triple("Заявки", "В работе", "Членство"),
                    valuesTriple = Triple(
                        apps.size.toString(),
                        active.toString(),
                        if (user?.verificationStatus == "verified") "✓" else "…",
                    ),
                    modifier = cabinetTourTarget(Modifier, "stats", tourTargets, activeTourKey),
                )
                CabActionCard(
                    "Юридическая помощь",
                    "Для участников СВО и их семей",
                    Icons.Default.Gavel,
                    cabinetTourTarget(Modifier, "legal", tourTargets, activeTourKey),
                    onLegal,
                )
                CabActionCard(
                    "Другие вопросы",
                    "Обращения по поддержке",
                    Icons.AutoMirrored.Filled.Chat,
                    cabinetTourTarget(Modifier, "inquiry", tourTargets, activeTourKey),
                    onInquiry,
                )
                CabActionCard(
                    "Членство",
                    "Анкета, документы, статус",
                    Icons.Default.Assignment,
                    cabinetTourTarget(Modifier, "membership", tourTargets, activeTourKey),
                    onMembership,
                )
                CabSectionTitle("Мои заявки")
            }
        }
        // Supporters get no application list. Their section ends with the events placeholder
        // above.
        if (!isSupporter) {
            // The wrapper carries the "apps" tour target, so the highlight covers either the
            // empty-state text or the list.
            Column(modifier = cabinetTourTarget(Modifier, "apps", tourTargets, activeTourKey)) {
                if (apps.isEmpty()) {
                    Text(
                        text = "Пока нет обращений — воспользуйтесь кнопками выше",
                        modifier = Modifier.padding(top = 4.dp),
                        color = DesignTokens.muted,
                        fontSize = 13.sp,
                        fontFamily = appFontFamily,
                    )
                } else {
                    apps.forEach { a ->
                        val st = statusPill(a.status)
                        // The title falls back from the first 40 characters of the description, to
                        // the type, to a generic label. The subtitle falls back from the ticket
                        // number to the creation time, then to an empty string.
                        CabListItem(
                            title = a.description?.take(40) ?: a.type ?: "Обращение",
                            sub = a.ticketNumber ?: a.createdAt ?: "",
                            pill = st.first,
                            ok = st.second,
                            err = st.third,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the pill label, then the ok flag, then the err flag. At most one flag is ever true.
 */
private fun statusPill(status: String?): Triple<String, Boolean, Boolean> {
    // Normalises before matching. For example, " In_Work " becomes "in work" and null becomes "",
    // which falls through to the default label.
    val n = status?.trim()?.lowercase().orEmpty().replace('_', ' ').replace('-', ' ')
    // The first match wins. "work_done" reads as "В работе", not "Завершено", and "waiting closed"
    // reads as "Ответ". Only an exact "new" maps to "Проверка".
    return when {
        n == "new" -> Triple("Проверка", false, false)
        n.contains("work") || n.contains("работ") -> Triple("В работе", false, false)
        n.contains("wait") || n.contains("ожид") -> Triple("Ответ", false, false)
        n.contains("closed") || n.contains("done") || n.contains("закры") -> Triple("Завершено", true, false)
        n.contains("reject") || n.contains("отклон") -> Triple("Отклонено", false, true)
        else -> Triple("Заявка", false, false)
    }
}
