/*
 * Click handler that resends the SMS code to the number already stored in phoneE164. It launches
 * in the given scope, makes sure a CSRF token exists, and on any failure refreshes the token
 * before trying once more.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.PhoneBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage

internal class SendPinClick(
    private val scope: CoroutineScope,
    private val csrfStore: CsrfStore,
    private val api: SvoApiService,
    private val session: SessionManager,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val phoneE164: MutableState<String>,
    private val hint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Busy is set and the old error is cleared before the network call, so a stale message
            // is hidden while the request runs.
            busy.value = true
            error.value = null
            try {
                csrfStore.ensure(api, session)
                api.sendPin(PhoneBody(phoneE164.value))
                hint.value = "Код отправлен повторно."
            } catch (firstError: Exception) {
                // Retry once with a refreshed CSRF token.
                try {
                    csrfStore.refresh(api, session)
                    api.sendPin(PhoneBody(phoneE164.value))
                    hint.value = "Код отправлен повторно."
                } catch (e: Exception) {
                    // Only the retry's failure reaches the user, because the first exception is
                    // dropped; the fallback text is passed to userMessage.
                    error.value = e.userMessage("Не удалось отправить SMS.")
                }
            } finally {
                // This runs after success and failure alike, so busy does not stay true after an
                // error.
                busy.value = false
            }
        }
    }
}
