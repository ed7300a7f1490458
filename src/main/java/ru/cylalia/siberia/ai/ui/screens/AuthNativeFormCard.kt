/*
 * Builds the SMS-code step of the native auth form as a composable lambda that works directly on
 * state holders owned by the caller. The OTP row edits smsState. The resend link hands the phone,
 * hint, busy and error states to SendPinClick. The confirm button verifies the joined digits
 * against the phone, then clears pinState and moves stepState to 2. Both actions share busyState
 * and errorState.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.PhonePinBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignFormLabel
import ru.cylalia.siberia.ai.ui.components.DesignFormLink
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.components.DesignOtpRow
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

@Composable
internal fun authSmsCodeCardContent(
    otpFocus: List<FocusRequester>,
    smsState: MutableState<List<String>>,
    scope: CoroutineScope,
    csrfStore: CsrfStore,
    api: SvoApiService,
    session: SessionManager,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    phoneState: MutableState<String>,
    hintState: MutableState<String>,
    pinState: MutableState<String>,
    stepState: MutableIntState,
): @Composable () -> Unit =
{
    DesignFormCard {
        DesignFormLabel("Код из SMS")
        DesignOtpRow(
            digits = readSms(smsState),
            onChange = remember { SmsListUpdater(smsState) },
            focusRequesters = otpFocus,
        )
        DesignFormLink(
            text = "Отправить код ещё раз",
            onClick = SendPinClick(
                scope = scope,
                csrfStore = csrfStore,
                api = api,
                session = session,
                busy = busyState,
                error = errorState,
                phoneE164 = phoneState,
                hint = hintState,
            ),
        )
        // The error line appears only while errorState holds a message, and the resend link is
        // given the same state.
        readError(errorState)?.let { msg ->
            Text(
                text = msg,
                color = Color(0xFFB91C1C),
                fontSize = 13.sp,
                fontFamily = appFontFamily,
            )
        }
        DesignGoldButton(
            text = "Подтвердить и продолжить",
            enabled = !isBusy(busyState),
            onClick = {
                scope.launch {
                    // Setting busy first disables this button until the finally block runs, so a
                    // second tap cannot start a parallel verification.
                    setBusy(busyState, true)
                    setError(errorState, null)
                    try {
                        val code = readSms(smsState).joinToString("")
                        // Fewer than four characters stop here; for example, digits "1", "2", "",
                        // "" join to "12" (length 2). The catch below turns this into the error
                        // text.
                        if (code.length < 4) throw IllegalArgumentException("Введите код из SMS")
                        api.verifyPin(PhonePinBody(phone = readPhone(phoneState), pin = code))
                        // These lines run only if verifyPin returns without throwing: pinState is
                        // emptied and the shared step moves to 2.
                        setPin(pinState, "")
                        setStep(stepState, 2)
                    } catch (e: Exception) {
                        // Any failure lands here, including the length check above; userMessage
                        // gets "Неверный код" as its fallback text.
                        setError(errorState, e.userMessage("Неверный код"))
                    } finally {
                        // This runs on success and failure alike, so the button is always
                        // re-enabled.
                        setBusy(busyState, false)
                    }
                }
            },
        )
    }
}
