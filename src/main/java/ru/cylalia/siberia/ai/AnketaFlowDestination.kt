/*
 * Hosts the anketa step as a composable navigation destination. It reads the kind argument from
 * the back-stack entry and renders AnketaFlowNativeScreen with the shared api, session,
 * credentials and CSRF store. Back pops the stack, and finishing the flow passes the captured
 * scope, session, credentials, api, token state and controller to goAfterAuth.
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
import ru.cylalia.siberia.ai.ui.screens.AnketaFlowNativeScreen

internal class AnketaFlowDestination(
    private val api: SvoApiService,
    private val session: SessionManager,
    private val credentials: AuthCredentials,
    private val csrfStore: CsrfStore,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val token: MutableState<String?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing kind key both fall back to "fighter".
        val kind = entry.arguments?.getString("kind") ?: "fighter"
        AnketaFlowNativeScreen(
            kind = kind,
            api = api,
            session = session,
            credentials = credentials,
            csrfStore = csrfStore,
            onBack = { nav.popBackStack() },
            onFinished = { goAfterAuth(scope, session, credentials, api, token, nav) },
        )
    }
}
