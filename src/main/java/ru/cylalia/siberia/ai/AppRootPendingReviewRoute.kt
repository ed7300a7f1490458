package ru.cylalia.siberia.ai

import androidx.compose.runtime.Composable
import ru.cylalia.siberia.ai.ui.screens.PendingReviewNativeScreen

/**
 * Content for the pending-review destination. The nav entry is not read.
 */
internal class AppRootPendingReviewRoute(
    private val api: ru.cylalia.siberia.ai.data.SvoApiService,
    private val session: ru.cylalia.siberia.ai.data.SessionManager,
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
        // The three callbacks are new objects on every call.
        PendingReviewNativeScreen(
            api = api,
            session = session,
            onBack = PendingToMain(nav),
            onUnlocked = CabinetAction(nav),
            onLogout = LogoutAction(scope, api, session, credentials, csrfStore, nav, tokenState),
        )
    }
}
