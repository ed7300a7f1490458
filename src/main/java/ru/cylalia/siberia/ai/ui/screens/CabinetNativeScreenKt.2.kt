package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.ApplicationDto
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.UserDto

// Accessors and setters for the screen's remembered state holders.
private fun MutableState<UserDto>.user() = value
private fun MutableState<List<ApplicationDto>>.applications() = value
private fun MutableState<List<NotificationDto>>.notifications() = value
private fun MutableIntState.unreadCount() = intValue
private fun MutableState<String>.theme() = value
private fun MutableState<String>.fcmStatus() = value
private fun MutableState<Boolean>.open() = value
private fun MutableState<Boolean>.open(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.showNotes() = value
private fun MutableState<Boolean>.showNotes(value: Boolean) { this.value = value }
private fun MutableState<String?>.toast() = value
private fun MutableState<String>.manageOrigin() = value
private fun MutableState<String>.manageRole() = value
private fun MutableState<String>.manageLogin() = value
private fun MutableState<String>.managePassword() = value
private fun MutableState<Boolean>.changingPassword() = value
private fun MutableState<Boolean>.changingPassword(value: Boolean) { this.value = value }
private fun MutableState<ImageBitmap?>.managedQrBitmap() = value
private fun MutableState<Boolean>.managedSaving() = value
private fun MutableState<Boolean>.managedSaving(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.userQrLoading() = value
private fun MutableState<Boolean>.userQrLoading(value: Boolean) { this.value = value }
private fun MutableIntState.manageQrVersion() = intValue
private fun MutableState<Boolean>.bindingTelegram() = value
private fun MutableState<Boolean>.bindingTelegram(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.confirmUnbindTelegram() = value
private fun MutableState<Boolean>.confirmUnbindTelegram(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.showStatus() = value
private fun MutableState<Boolean>.showStatus(value: Boolean) { this.value = value }
private fun MutableState<Offset>.statusCenter() = value
private fun MutableState<Offset>.statusCenter(value: Offset) { this.value = value }

/**
 * Shows the text at once and hides it about 2200 ms later without blocking the caller. The timer
 * runs in the given scope, so cancelling that scope leaves the toast up.
 */
private fun showToast(scope: CoroutineScope, toast: MutableState<String?>, text: String) {
    toast.setToast(text)
    scope.launch {
        delay(2200)
        // Clears only if the toast still shows this text, so a newer message set within the 2200
        // ms is not cut short by an older timer.
        if (toast.toast() == text) toast.setToast(null)
    }
}

/**
 * Returns at once. The fetch runs in the given scope and updates state only when it completes.
 */
private fun reloadNotifications(
    scope: CoroutineScope,
    service: SvoApiService,
    notifications: MutableState<List<NotificationDto>>,
    unreadCount: MutableIntState
) {
    scope.launch {
        try {
            val response = service.notifications()
            // The list and the unread count both come from the same response, so the badge matches
            // the list shown.
            notifications.setNotes(response.items)
            unreadCount.setUnreadCount(response.unreadCount)
        } catch (e: Exception) {
            // failures leave the current notifications unchanged
        }
    }
}
