/*
 * Appends a digit to the PIN, and at four digits runs a two-phase flow: the first PIN is stored
 * and entry restarts for confirmation, and a matching second PIN is sent to the API in a
 * coroutine. On success the returned token is saved in the session, the auth draft is cleared and
 * onRegistered is called. A mismatch or a failed request resets both phases to create. The shared
 * busy flag blocks input while the request runs.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.PhonePinBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage

/** Обработчик ввода цифры PIN: фаза создания, затем подтверждения и регистрация. */
internal class PinDigitHandler(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val pinPhase: MutableState<String>,
    private val pinFirst: MutableState<String>,
    private val error: MutableState<String?>,
    private val pinErrorFlash: MutableState<Boolean>,
    private val api: SvoApiService,
    private val userType: String,
    private val cabinetKind: String,
    private val session: SessionManager,
    private val onRegistered: (String, String) -> Unit,
    private val phoneE164: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(d: String) {
        if (busy.value) return
        // Input past four digits is ignored, so nextPin never grows beyond four characters.
        if (pin.value.length >= 4) return
        val nextPin = pin.value + d
        pin.value = nextPin
        // Only the fourth digit triggers a phase step; for example "12" plus "3" just stores "123"
        // and returns.
        if (nextPin.length != 4) return
        if (pinPhase.value == "create") {
            pinFirst.value = nextPin
            pin.value = ""
            pinPhase.value = "confirm"
            error.value = null
            return
        }
        // A mismatch sets pinErrorFlash and restarts from create, so both entries must be typed
        // again.
        if (nextPin != pinFirst.value) {
            error.value = "PIN не совпадает"
            pinErrorFlash.value = true
            pin.value = ""
            pinFirst.value = ""
            pinPhase.value = "create"
            return
        }
        scope.launch {
            // busy is set inside the coroutine, and the finally block clears it on both success
            // and failure.
            busy.value = true
            error.value = null
            try {
                val resp = api.setPin(
                    PhonePinBody(
                        phone = phoneE164.value,
                        pin = nextPin,
                        userType = userType,
                        cabinetKind = cabinetKind,
                    ),
                )
                // A response without a token is treated as a failure and is handled by the catch
                // below, like any other exception.
                val token = resp.token ?: throw IllegalStateException("Нет токена")
                session.saveSession(token, phoneE164.value, userType, cabinetKind)
                session.clearAuthDraft()
                onRegistered(userType, cabinetKind)
            } catch (e: Exception) {
                error.value = e.userMessage("Ошибка регистрации")
                pin.value = ""
                pinFirst.value = ""
                pinPhase.value = "create"
            } finally {
                busy.value = false
            }
        }
    }
}
