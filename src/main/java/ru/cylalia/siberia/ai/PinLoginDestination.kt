/*
 * Hosts the PIN login step. It renders PinLoginNativeScreen with the shared api, session and CSRF
 * store and routes the screen's two outcomes. Authentication hands off to goAfterAuth with the
 * captured scope and token state, and logging out navigates to main.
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
import ru.cylalia.siberia.ai.ui.screens.PinLoginNativeScreen

internal class PinLoginDestination(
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
        // Unlike the anketa and auth destinations, this one reads no route argument from the
        // entry.
        PinLoginNativeScreen(
            api = api,
            session = session,
            csrfStore = csrfStore,
            onLoggedOut = {
                nav.navigate("main") {
                    // Removing login inclusively means Back from main cannot reach the PIN screen.
                    popUpTo("login") { inclusive = true }
                }
            },
            onAuthenticated = { goAfterAuth(scope, session, credentials, api, token, nav) },
        )
    }
}
