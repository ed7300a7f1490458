package ru.cylalia.siberia.ai

import ru.cylalia.siberia.ai.ui.screens.PendingReviewNativeScreen

/**
 * Content for the pending-review destination. It takes the four NavHost arguments but uses only
 * the composer.
 */
private class AppRootPendingReviewRoute(
    private val api: ru.cylalia.siberia.ai.data.SvoApiService,
    private val session: ru.cylalia.siberia.ai.data.SessionManager,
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
        // The three callbacks are new objects on every call, and changed is a fixed value rather
        // than taken from the incoming flags.
        PendingReviewNativeScreen(
            api = api,
            session = session,
            onHome = AppRootPendingReviewBack(nav),
            onOpenSite = AppRootPendingReviewOpen(nav),
            onLogout = AppRootPendingReviewLogout(scope, api, session, credentials, csrfStore, nav, tokenState),
            composer = `$composer`,
            changed = 64,
        )
    }
}
