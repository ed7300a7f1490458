/*
 * Hosts the native auth step as a composable destination. It reads kind from the route arguments
 * and renders AuthNativeScreen. On success it launches authCabinetFlow in the injected coroutine
 * scope, with the cabinet kind the screen reports. Back behaviour comes from authBackAction rather
 * than a direct pop.
 */
package ru.cylalia.siberia.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.screens.AuthNativeScreen

internal class AuthNativeDestination(
    private val api: SvoApiService,
    private val session: SessionManager,
    private val csrfStore: CsrfStore,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val credentials: AuthCredentials,
    private val token: MutableState<String?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Defaults to "fighter" when the entry has no arguments or no kind, the same fallback the
        // anketa destination uses.
        val kind = entry.arguments?.getString("kind") ?: "fighter"
        AuthNativeScreen(
            kind = kind,
            api = api,
            session = session,
            csrfStore = csrfStore,
            onBack = authBackAction(nav),
            onAuthSuccess = { _, cabinetKind ->
                scope.launch {
                    // The first callback argument is dropped, and only cabinetKind is passed on,
                    // inside a coroutine started in the injected scope.
                    authCabinetFlow(session, credentials, csrfStore, api, nav, cabinetKind, token)
                }
            },
        )
    }
}
