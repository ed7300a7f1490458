package ru.cylalia.siberia.ai.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.ApplicationDto
import ru.cylalia.siberia.ai.data.CabinetAccess
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.UserDto

private fun reload(
    scope: CoroutineScope,
    service: SvoApiService,
    onLocked: () -> Unit,
    accessChecked: MutableState<Boolean>,
    user: MutableState<UserDto?>,
    apps: MutableState<List<ApplicationDto>>,
    notes: MutableState<List<NotificationDto>>,
    unread: MutableIntState,
    photoBitmap: MutableState<ImageBitmap?>,
    blockUi: Boolean = false
) {
    scope.launch {
        // With blockUi, accessChecked stays false until every step below has finished or returned
        // early.
        if (blockUi) accessChecked.value = false
        try {
            val u = service.me().user
            user.value = u
            // The lock check runs only when me() succeeds. A locked user gets onLocked and nothing
            // else is loaded.
            if (!CabinetAccess.isUnlocked(u)) {
                onLocked()
                accessChecked.value = true
                return@launch
            }
        } catch (_: Exception) {
            // If me() fails, loading still goes on, and user keeps whatever value it held before.
            accessChecked.value = true
        }
        // Each request fails on its own. A failed list becomes empty, and the later requests still
        // run.
        try { apps.value = service.myApplications().items } catch (_: Exception) { apps.value = emptyList() }
        try {
            val resp = service.notifications()
            notes.value = resp.items
            unread.intValue = resp.unreadCount
        } catch (_: Exception) {
            notes.value = emptyList(); unread.intValue = 0
        }
        // Фото профиля грузим, если в profile есть photoStored, photoFileId или photoFilename.
        try {
            // This reads user.value, so after a failed me() it uses the earlier profile.
            val prof = user.value?.profile
            val hasPhoto = prof?.get("photoStored") != null ||
                prof?.get("photoFileId") != null || prof?.get("photoFilename") != null
            photoBitmap.value = if (!hasPhoto) null else {
                val body = service.profilePhoto()
                val bytes = body.bytes()
                // If decodeByteArray cannot decode the bytes, it returns null, and the photo is
                // cleared.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } catch (_: Exception) {
            photoBitmap.value = null
        }
        accessChecked.value = true
    }
}

private fun goTab(tab: MutableState<String>, selectedSection: MutableState<String?>, section: String) {
    tab.value = section
    selectedSection.value = null
}

private fun finishTour(
    scope: CoroutineScope,
    tourActive: MutableState<Boolean>, tourStep: MutableIntState, tourPending: MutableState<Boolean>,
    sessionManager: SessionManager, tourDone: MutableState<Boolean>,
    requestPrefillOverview: MutableState<Boolean>,
    cabinetTab: MutableState<String>, selectedCabinetSection: MutableState<String?>,
    navigateToApplication: Boolean,
) {
    // The tour state is reset at once, without waiting for the save below.
    tourActive.value = false; tourStep.intValue = 0; tourPending.value = false
    // Отмечаем тур пройденным; при ошибке он всё равно считается пройденным.
    scope.launch {
        try { sessionManager.markCabinetTourDone() } catch (_: Exception) {}
        tourDone.value = true
    }
    if (navigateToApplication) {
        requestPrefillOverview.value = true
        goTab(cabinetTab, selectedCabinetSection, "overview")
    }
}

private fun startTour(
    selectedCabinetSection: MutableState<String?>, cabinetTab: MutableState<String>,
    tourStep: MutableIntState, tourActive: MutableState<Boolean>,
    requestPrefillOverview: MutableState<Boolean>,
) {
    selectedCabinetSection.value = null
    cabinetTab.value = "overview"
    tourStep.intValue = 0; tourActive.value = true
    // Prefill stays off while the tour runs. finishTour turns it on only when navigating.
    requestPrefillOverview.value = false
}
