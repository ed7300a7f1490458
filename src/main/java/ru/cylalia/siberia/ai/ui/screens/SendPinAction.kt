/*
 * Requests an SMS PIN for the entered phone number inside a coroutine and reports progress through
 * shared Compose state: a busy flag, an error, a hint and a step. The first attempt makes sure a
 * CSRF token exists. Any exception, including the too-short number check, triggers one retry after
 * the token is refreshed. On success the normalized number is saved and the step moves to 1. If
 * the retry also fails, a user-facing message is set, and busy is cleared in every outcome.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.PhoneBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage

internal class SendPinAction(
    private val scope: CoroutineScope,
    private val csrfStore: CsrfStore,
    private val api: SvoApiService,
    private val session: SessionManager,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val phoneLocal: MutableState<String>,
    private val phoneE164: MutableState<String>,
    private val hint: MutableState<String>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            error.value = null
            try {
                csrfStore.ensure(api, session)
                val n = normPhone(phoneLocal.value)
                // The normalized number needs at least 11 characters. A shorter one still goes
                // through the refresh-and-retry path before the error is shown.
                if (n.length < 11) throw IllegalArgumentException("Введите номер телефона")
                val resp = api.sendPin(PhoneBody(n))
                phoneE164.value = n
                // A non-blank devPin from the response is shown as a test code. Otherwise the
                // generic "code sent" hint is used.
                hint.value = resp.devPin?.takeIf { it.isNotBlank() }
                    ?.let { "Тест-код: $it. Введите 4 цифры из SMS." } ?: "Код отправлен. Введите 4 цифры из SMS."
                step.intValue = 1
            } catch (e: Exception) {
                // Refresh the CSRF token and retry the request once
                try {
                    csrfStore.refresh(api, session)
                    val n = normPhone(phoneLocal.value)
                    if (n.length < 11) throw IllegalArgumentException("Введите номер телефона")
                    val resp = api.sendPin(PhoneBody(n))
                    phoneE164.value = n
                    hint.value = resp.devPin?.takeIf { it.isNotBlank() }
                        ?.let { "Тест-код: $it. Введите 4 цифры из SMS." } ?: "Код отправлен. Введите 4 цифры из SMS."
                    step.intValue = 1
                } catch (e2: Exception) {
                    error.value = userMessage(e2, "Не удалось отправить SMS. Повторите позже.")
                }
            } finally {
                busy.value = false
            }
        }
    }
}
