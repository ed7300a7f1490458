/*
 * Builds a navigation destination's content: called within an AnimatedContentScope, it renders
 * CabinetNativeScreen with the held API, session and navigation objects. The notification-sheet
 * request lives in shared MutableState that this route both reads and clears. Lock is handed to
 * goPending and logout to logoutToPin.
 */
package ru.cylalia.siberia.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.screens.CabinetNativeScreen

internal class AppRootCabinetRoute(
    private val api: SvoApiService,
    private val session: SessionManager,
    private val wantNotifSheet: MutableState<Boolean>,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val credentials: AuthCredentials,
    private val csrfStore: CsrfStore,
    private val tokenState: MutableState<String?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Reading the value during composition subscribes to it, so setting the flag to true
        // elsewhere recomposes this screen with openNotifications on.
        val wantSheet = wantNotifSheet.value
        // Колбэк сброса флага запоминается один раз для всей композиции
        // The callback only ever writes false, so a request to open the sheet is served once
        // until something sets it again.
        val onSheetConsumed = remember { { wantNotifSheet.value = false } }
        // onContinueAnketa builds its route from the cabinet kind, so a kind "x" becomes
        // "anketa/x".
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
