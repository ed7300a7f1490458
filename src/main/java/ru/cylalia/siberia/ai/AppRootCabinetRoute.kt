package ru.cylalia.siberia.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.cylalia.siberia.ai.ui.screens.CabinetNativeScreen

internal class AppRootCabinetRoute(
    private val api: ru.cylalia.siberia.ai.data.SvoApiService,
    private val session: ru.cylalia.siberia.ai.data.SessionManager,
    private val wantNotifSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val nav: androidx.navigation.NavHostController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val credentials: ru.cylalia.siberia.ai.data.AuthCredentials,
    private val csrfStore: ru.cylalia.siberia.ai.data.CsrfStore,
    private val tokenState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun androidx.compose.animation.AnimatedContentScope.invoke(
        it: androidx.navigation.NavBackStackEntry,
    ) {
        val wantSheet = wantNotifSheet.value
        // Колбэк сброса флага запоминается один раз для всей композиции
        // The callback only ever writes false, so a request to open the sheet is served once
        // until something sets it again.
        val onSheetConsumed = remember { { wantNotifSheet.value = false } }
        CabinetNativeScreen(
            api = api,
            session = session,
            openNotifications = wantSheet,
            onNotificationsConsumed = onSheetConsumed,
            onLocked = { goPending(nav) },
            onLogout = { logoutToPin(scope, api, session, credentials, csrfStore, nav, tokenState) },
            onContinueAnketa = { cabinetKind -> nav.navigate("anketa/$cabinetKind") },
        )
    }
}
