package ru.cylalia.siberia.ai

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService

/** После авторизации: берём токен из сессии, передаём его в состояние и credentials,
 *  получаем CSRF и переходим на анкету выбранного кабинета. */
internal class AuthCompletion(
  private val session: SessionManager,
  private val credentials: AuthCredentials,
  private val csrfStore: CsrfStore,
  private val api: SvoApiService,
  private val nav: NavHostController,
  private val cabinetKind: String,
  private val tokenState: MutableState<String?>,
) {
  suspend fun run() {
    // The token may be null; the UI state and credentials get the same value.
    val s = session.token()
    tokenState.value = s
    credentials.updateToken(s)
    // Ошибка получения CSRF не мешает переходу на анкету.
    try { csrfStore.ensure(api, session, credentials) } catch (e: Exception) {}
    // Non-inclusive pop keeps main as the back target and drops the path and auth screens above
    // it.
    nav.navigate("anketa/$cabinetKind") { popUpTo("main") { inclusive = false } }
  }
}
