package ru.cylalia.siberia.ai

import ru.cylalia.siberia.ai.ui.screens.CabinetNativeScreen

private class AppRootCabinetRoute(
    private val api: ru.cylalia.siberia.ai.data.SvoApiService,
    private val session: ru.cylalia.siberia.ai.data.SessionManager,
    private val wantNotifSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val nav: androidx.navigation.NavHostController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val credentials: ru.cylalia.siberia.ai.data.AuthCredentials,
    private val csrfStore: ru.cylalia.siberia.ai.data.CsrfStore,
    private val tokenState: androidx.compose.runtime.MutableState<String>,
) : Function4<androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry, androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(
        `$this$composable`: androidx.compose.animation.AnimatedContentScope,
        it: androidx.navigation.NavBackStackEntry,
        `$composer`: androidx.compose.runtime.Composer,
        `$changed`: Int,
    ) {
        val wantSheet = getWantNotifSheet(wantNotifSheet)
        // Колбэк сброса флага запоминается один раз для всей композиции
        `$composer`.startReplaceableGroup(-2083889196)
        var onSheetConsumed = `$composer`.rememberedValue()
        // Composer.Empty means this slot holds nothing yet, so the lambda is built only on first
        // composition.
        if (onSheetConsumed === androidx.compose.runtime.Composer.Empty) {
            // The callback only ever writes false, so a request to open the sheet is served once
            // until something sets it again.
            onSheetConsumed = { setWantNotifSheet(wantNotifSheet, false) }
            `$composer`.updateRememberedValue(onSheetConsumed)
        }
        `$composer`.endReplaceableGroup()
        // The remembered value comes back untyped, hence the cast to a function.
        @Suppress("UNCHECKED_CAST")
        CabinetNativeScreen(
            api = api,
            session = session,
            pendingOpenNotificationsSheet = wantSheet,
            onNotificationsSheetConsumed = onSheetConsumed as () -> Unit,
            onOpenPending = { goPending(nav) },
            onLogout = { logoutToPin(scope, api, session, credentials, csrfStore, nav, tokenState) },
            onOpenAnketa = { cabinetKind -> nav.navigate("anketa/$cabinetKind") },
            composer = `$composer`,
            changed = 3136,
            default = 0,
        )
    }
}
