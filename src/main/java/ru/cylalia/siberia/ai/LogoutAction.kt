/*
 * Packages logout as a () -> Unit object. It captures the scope, api, session, credentials, CSRF
 * store, nav controller and token state, and each invocation forwards all of them to logoutToPin.
 */
package ru.cylalia.siberia.ai

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val api: SvoApiService,
    private val session: SessionManager,
    private val credentials: AuthCredentials,
    private val csrfStore: CsrfStore,
    private val nav: NavHostController,
    private val token: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        logoutToPin(scope, api, session, credentials, csrfStore, nav, token)
    }
}
