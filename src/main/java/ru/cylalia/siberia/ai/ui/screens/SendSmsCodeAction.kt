/*
 * Asks the API to resend the SMS signing code on a coroutine and reports the outcome through
 * shared state. A launch happens only when the busy flag is clear. The coroutine refreshes the
 * token and CSRF state, then sends the request. On success it sets the resend counter to 60 and a
 * hint; on failure it sets an error message.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SignConsentBody
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage

internal class SendSmsCodeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val credentials: AuthCredentials,
    private val session: SessionManager,
    private val csrfStore: CsrfStore,
    private val api: SvoApiService,
    private val error: MutableState<String?>,
    private val signResendLeft: MutableIntState,
    private val smsHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once while a request is running, so repeated taps do not start overlapping
        // sends.
        if (isBusy(busy)) {
            return
        }
        scope.launch {
            setBusy(busy, true)
            setError(error, null)
            try {
                // The session token is copied into credentials before ensure receives them, so the
                // CSRF step sees the current token.
                credentials.updateToken(session.token())
                csrfStore.ensure(api, session, credentials)
                val r = api.membershipSignSendCode(SignConsentBody(true))
                // Reached only after the send call returns; an exception skips it and leaves the
                // counter unchanged.
                setSignResendLeft(signResendLeft, 60)
                val devPin = r.devPin
                // A non-null, non-blank devPin is shown in the hint; otherwise the generic resent
                // message is used.
                setSmsHint(smsHint, if (devPin != null && !devPin.isBlank()) "Тест-код: ${r.devPin}. Введите 6 цифр ниже." else "Код отправлен повторно.")
            } catch (e: Exception) {
                setError(error, userMessage(e, "Не удалось отправить SMS"))
            } finally {
                // Runs on both success and failure, so the button unlocks either way.
                setBusy(busy, false)
            }
        }
    }
}
