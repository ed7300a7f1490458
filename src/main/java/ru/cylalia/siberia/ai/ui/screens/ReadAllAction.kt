/*
 * Click handler that marks all notifications read through the API, then reloads the shared list
 * and unread counter.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SvoApiService

internal class ReadAllAction(
    private val scope: CoroutineScope,
    private val api: SvoApiService,
    private val notes: MutableState<List<NotificationDto>>,
    private val unread: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                api.markAllNotificationsRead()
                // The reload runs only after the mark call returns. If either call throws, the
                // exception is dropped and the reload is skipped.
                reloadNotifications(scope, api, notes, unread)
            } catch (_: Exception) {
            }
        }
    }
}
