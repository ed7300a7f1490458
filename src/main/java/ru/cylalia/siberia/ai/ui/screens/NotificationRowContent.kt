/*
 * Draws one notification card in a lazy list row, using the notification at the row's index in the
 * captured list. Tapping the card builds a ReadNotificationAction with that notification and the
 * shared scope, API client, list state and unread counter. That action calls
 * api.markNotificationRead, then reloadNotifications.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/**
 * Содержимое одной строки уведомления в `LazyColumn`.
 */
class NotificationRowContent(
    private val items: List<NotificationDto>,
    private val scope: CoroutineScope,
    private val api: SvoApiService,
    private val notes: MutableState<List<NotificationDto>>,
    private val unread: MutableIntState,
) {
    /** Строка уведомления: заголовок, текст, время; тап — пометить прочитанным. */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index comes from the lazy list, so items must be the same list the row count was
        // taken from; an index past its end throws.
        val dto = items[index]
        // The background and border share one shape so the fill and the outline have the same
        // corners.
        val shape = RoundedCornerShape(14.dp)
        // Modifier order matters here. The 4dp vertical padding comes before background, so it is
        // a gap outside the card. The 12dp padding comes after clickable, so it spaces the content
        // inside the filled, tappable area. Unread notifications get a tint instead of white.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(if (dto.unread) Color(0x22C9A84C) else Color.White, shape)
                .border(1.dp, DesignTokens.line, shape)
                .clickable(onClick = ReadNotificationAction(scope, api, dto, notes, unread))
                .padding(12.dp),
        ) {
            // A missing title, body or timestamp is shown as empty text, not skipped.
            Text(dto.title ?: "", fontWeight = FontWeight.Bold, fontFamily = appFontFamily, color = DesignTokens.navyDeep)
            Text(dto.body ?: "", fontSize = 13.sp, color = DesignTokens.muted, fontFamily = appFontFamily)
            // createdAt is shown as the raw string, with no reformatting.
            Text(
                dto.createdAt ?: "",
                fontSize = 11.sp,
                color = DesignTokens.muted,
                fontFamily = appFontFamily,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
