/*
 * Click handler for one notification: it marks that notification read by its id, then reloads the
 * shared list and unread counter.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SvoApiService

internal class ReadNotificationAction(
    private val scope: CoroutineScope,
    private val api: SvoApiService,
    private val dto: NotificationDto,
    private val notes: MutableState<List<NotificationDto>>,
    private val unread: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // dto is the notification captured when the row was composed. If this call throws,
                // the reload is skipped and the error is quietly dropped.
                api.markNotificationRead(dto.id)
                reloadNotifications(scope, api, notes, unread)
            } catch (_: Exception) {
            }
        }
    }
}
