/*
 * Renders PendingReviewNativeScreen for a navigation destination, passing it the shared API and
 * session and turning its three outcomes into callback objects. Back, unlock and logout each get a
 * fresh action built from the held navigation controller. Logout also receives the coroutine
 * scope, credentials, CSRF store and token state, the same set the cabinet route passes to
 * logoutToPin.
 */
package ru.cylalia.siberia.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.screens.PendingReviewNativeScreen

/**
 * Content for the pending-review destination. The nav entry is not read.
 */
internal class AppRootPendingReviewRoute(
    private val api: SvoApiService,
    private val session: SessionManager,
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
