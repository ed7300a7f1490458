/*
 * Two Compose screens handle phone sign-up and PIN sign-in against SvoApiService, with CsrfStore
 * and SessionManager. Registration moves an int step from 0 (phone) to 1 (SMS code) and then to
 * the PIN stage. It reads the saved draft for its kind before any save is allowed, then writes the
 * draft on every change, and the step cards receive the screen's state holders. The PIN login
 * screen keeps a mode from 0 to 3 and sends every server call through one launcher that sets busy,
 * ensures CSRF, normalises the phone and turns failures into an error line. A finished login or
 * recovery saves the session and then calls onAuthenticated.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.CabinetChoiceDto
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.LoginBody
import ru.cylalia.siberia.ai.data.LoginResponse
import ru.cylalia.siberia.ai.data.PhoneBody
import ru.cylalia.siberia.ai.data.PhonePinBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage
import ru.cylalia.siberia.ai.ui.components.DesignAgentMsg
import ru.cylalia.siberia.ai.ui.components.DesignAppTop
import ru.cylalia.siberia.ai.ui.components.DesignChatArea
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignFormLabel
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.components.DesignOtpRow
import ru.cylalia.siberia.ai.ui.components.DesignPhoneField
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

// Accessors for the screens' remembered state holders, shared by the auth and questionnaire screens.
internal fun isBusy(busy: MutableState<Boolean>) = busy.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun readSms(sms: MutableState<List<String>>) = sms.value
internal fun readError(error: MutableState<String?>) = error.value
internal fun readPhone(phone: MutableState<String>) = phone.value
internal fun setPin(pin: MutableState<String>, value: String) { pin.value = value }
internal fun setStep(step: MutableIntState, value: Int) { step.intValue = value }

/** A +7 mobile in E.164 from what the user typed (10 digits, or 11 from 7 or 8); anything else gives "". */
internal fun normPhone(input: String): String {
    val d = input.filter { it.isDigit() }
    // "8 (900) 123-45-67" keeps the digits 89001234567, eleven starting with 8, so it becomes
    // +79001234567. "900 123 45 67" gives the same result through the ten-digit case. Twelve
    // digits, or eleven starting with 9, fall through to "".
    return when {
        d.length == 10 -> "+7$d"
        d.length == 11 && (d[0] == '7' || d[0] == '8') -> "+7" + d.drop(1)
        else -> ""
    }
}

/**
 * Only a 12-character number, the length normPhone produces, is spaced out, so +79001234567
 * becomes "+7 900 123-45-67". Anything else, "" included, is shown unchanged.
 */
private fun prettyPhone(p: String) =
    if (p.length != 12) p else "+7 ${p.substring(2, 5)} ${p.substring(5, 8)}-${p.substring(8, 10)}-${p.substring(10)}"

@Composable
private fun AuthErrorLine(msg: String?) {
    // A null message lays out nothing, so the line takes no space while there is no error.
    msg?.let {
        Text(
            it,
            color = Color(0xFFB91C1C),
            fontSize = 13.sp,
            fontFamily = appFontFamily,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/** Registration: phone -> SMS code -> PIN created and confirmed; the draft brings a restart back to its step. */
@Composable
fun AuthNativeScreen(
    kind: String,
    api: SvoApiService,
    session: SessionManager,
    csrfStore: CsrfStore,
    onBack: () -> Unit,
    onAuthSuccess: (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // 0 is phone entry and 1 is the SMS code. Any other value takes the else branch below and
    // shows the PIN stage.
    val step = remember { mutableIntStateOf(0) }
    val phoneLocal = remember { mutableStateOf("") }
    val phoneE164 = remember { mutableStateOf("") }
    val hint = remember { mutableStateOf("") }
    // Four blank cells, one per code digit. otpFocus below has the same count, so each cell gets
    // its own FocusRequester.
    val sms = remember { mutableStateOf(List(4) { "" }) }
    val pin = remember { mutableStateOf("") }
    val pinFirst = remember { mutableStateOf("") }
    // "create" marks the first PIN entry. Any other value shows the repeat prompt.
    val pinPhase = remember { mutableStateOf("create") }
    val pinErrorFlash = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Stays false until the draft load has finished, which keeps the save effect from running.
    val loaded = remember { mutableStateOf(false) }
    val otpFocus = remember { List(4) { FocusRequester() } }

    LaunchedEffect(kind) {
        // The effect is keyed on kind, so the draft is read again for another kind. A missing
        // draft leaves the fresh defaults.
        session.loadAuthDraft(kind)?.let {
            step.intValue = it.step
            phoneLocal.value = it.phoneLocal
            phoneE164.value = it.phoneE164
            // An empty saved list is replaced with four blanks so the code row still has four
            // cells.
            sms.value = it.sms.ifEmpty { List(4) { "" } }
            hint.value = it.hint
        }
        // This is set whether or not a draft existed, so saving starts in both cases.
        loaded.value = true
    }
    // Saved on every change once the draft is read; the PIN itself is never stored.
    LaunchedEffect(loaded.value, step.intValue, phoneLocal.value, phoneE164.value, sms.value, hint.value) {
        // Without this guard, the first run would save the empty defaults over the draft before it
        // had been read.
        if (loaded.value) {
            session.saveAuthDraft(kind, step.intValue, phoneLocal.value, phoneE164.value, sms.value, "", hint.value)
        }
    }
    // The dots show the mismatch for a moment, then turn back.
    LaunchedEffect(pinErrorFlash.value) {
        if (pinErrorFlash.value) {
            // Setting the flag to true starts the 700 ms wait. The reset to false relaunches the
            // effect, which then does nothing.
            delay(700)
            pinErrorFlash.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(DesignTokens.sand).windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Back from the code or PIN step returns to the phone, so a mistyped number can be changed.
        DesignAppTop("Регистрация") {
            if (step.intValue > 0) {
                // The save effect sees the step change and stores step 0, so a restart also opens
                // on the phone.
                step.intValue = 0
                error.value = null
            } else {
                onBack()
            }
        }
        DesignChatArea {
            DesignAgentMsg("Укажите мобильный номер — пришлём код в SMS, номер станет входом в кабинет.")
            if (step.intValue == 0) {
                AuthFormCardContent(phoneLocal, error, busy, scope, csrfStore, api, session, phoneE164, hint, step)
            } else {
                // From step 1 on, the normalised number is echoed back as the user's bubble in
                // prettyPhone form.
                AuthUserBubbleContent(prettyPhone(phoneE164.value))
                if (step.intValue == 1) {
                    DesignAgentMsg(hint.value)
                    // authSmsCodeCardContent returns a composable lambda, which the trailing ()
                    // calls at once.
                    authSmsCodeCardContent(
                        otpFocus, sms, scope, csrfStore, api, session, busy, error, phoneE164, hint, pin, step,
                    )()
                } else {
                    DesignAgentMsg(
                        if (pinPhase.value == "create") {
                            "Номер подтверждён. Придумайте PIN из 4 цифр — им вы будете входить в кабинет."
                        } else {
                            "Повторите PIN."
                        },
                    )
                    // The path kind is both the user type and the cabinet kind of the new account.
                    AuthNativeScreenFormContent(
                        pin, pinErrorFlash, error, scope, busy, pinPhase, pinFirst,
                        api, kind, kind, session, onAuthSuccess, phoneE164,
                    )
                }
            }
            // The hint bubble is built the same way and shown under every step.
            authHintBubble(kind)()
        }
    }
}

/** PIN login; "Забыли PIN?" switches to recovery: SMS code, then a new PIN twice. */
@Composable
fun PinLoginNativeScreen(
    api: SvoApiService,
    session: SessionManager,
    csrfStore: CsrfStore,
    onLoggedOut: () -> Unit,
    onAuthenticated: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // 0 login, 1 recovery phone, 2 recovery code, 3 new PIN.
    val mode = remember { mutableIntStateOf(0) }
    val phone = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val pinFirst = remember { mutableStateOf("") }
    val pinPhase = remember { mutableStateOf("create") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("") }
    // Nullable, so each reader falls back with orEmpty or with four blanks.
    val sms = remember { mutableStateOf<List<String>?>(List(4) { "" }) }
    // While this is non-empty, the card shows only one button per cabinet and the prompt asks for
    // a choice, whatever the mode.
    val cabinets = remember { mutableStateOf(emptyList<CabinetChoiceDto>()) }
    // The cabinet kind returned or chosen during recovery. It is sent with the new PIN and used as
    // the fallback kind when the session is saved.
    val recoveryKind = remember { mutableStateOf<String?>(null) }
    val otpFocus = remember { List(4) { FocusRequester() } }

    // Each portal call runs with CSRF ensured and the phone normalised; a failure shows its message
    // and drops the typed PIN.
    fun call(block: suspend (String) -> Unit) = scope.launch {
        busy.value = true
        error.value = null
        try {
            csrfStore.ensure(api, session)
            val n = normPhone(phone.value)
            // normPhone returns either "" or a 12-character number, so this rejects only
            // unparsable input. The check runs for every call, so in mode 3 the number typed in
            // mode 1 is still what gets sent.
            if (n.length < 11) throw IllegalArgumentException("Введите номер телефона")
            block(n)
        } catch (e: Exception) {
            error.value = e.userMessage("Не удалось войти. Повторите попытку.")
            // Clearing the PIN and returning to the create phase makes a failed login or confirm
            // start the four digits over.
            pin.value = ""
            pinFirst.value = ""
            pinPhase.value = "create"
        } finally {
            // Runs after success and failure alike, so the pad and the buttons work again.
            busy.value = false
        }
    }
    suspend fun finish(r: LoginResponse, n: String, kind: String?) {
        // A response without a token throws here. Since finish runs inside call, the message ends
        // up in the error line.
        val token = r.token ?: throw IllegalStateException("Нет токена")
        // Missing user fields fall back: the phone to the normalised n, and the cabinet kind to
        // the kind that was sent.
        session.saveSession(token, r.user?.phone ?: n, r.user?.userType, r.user?.cabinetKind ?: kind)
        onAuthenticated()
    }
    fun login(kind: String?) = call { n ->
        val r = api.login(LoginBody(n, pin.value, kind))
        // The typed PIN is not cleared when a choice is needed, so picking a cabinet reruns login
        // with the same four digits and the chosen kind.
        if (r.needCabinetChoice) cabinets.value = r.cabinets else finish(r, n, kind)
    }
    fun sendCode() = call { n ->
        val r = api.recoverySendCode(PhoneBody(n))
        // A non-blank devPin from the response is put into the hint. Otherwise the hint is the
        // plain "code sent" text.
        hint.value = r.devPin?.takeIf { it.isNotBlank() }
            ?.let { "Тест-код: $it. Введите 4 цифры из SMS." } ?: "Код отправлен. Введите 4 цифры из SMS."
        mode.intValue = 2
    }
    fun verifyCode() = call { n ->
        val code = sms.value.orEmpty().joinToString("")
        // All four cells must be filled. A null list counts as empty and fails here.
        if (code.length < 4) throw IllegalArgumentException("Введите код из SMS")
        val r = api.recoveryVerifyCode(PhonePinBody(n, code))
        // The server's kind is stored first. If a cabinet choice is needed, the pick below
        // replaces it without a second call.
        recoveryKind.value = r.cabinetKind
        if (r.needCabinetChoice) cabinets.value = r.cabinets else mode.intValue = 3
    }
    fun resetPin() = call { n ->
        finish(api.recoveryResetPin(PhonePinBody(n, pin.value, cabinetKind = recoveryKind.value)), n, recoveryKind.value)
    }
    // The login sends the fourth digit at once; the new PIN is typed twice, as in registration.
    val onKey: (String) -> Unit = { d ->
        if (!busy.value && pin.value.length < 4) {
            // This point is reached only when not busy and under four digits, so at most four
            // digits are ever held.
            pin.value += d
            if (pin.value.length == 4) {
                when {
                    // In login mode the phase is never checked: the fourth digit calls login with
                    // no cabinet kind.
                    mode.intValue == 0 -> login(null)
                    pinPhase.value == "create" -> {
                        // The first entry is kept in pinFirst and the dots clear for the repeat.
                        pinFirst.value = pin.value
                        pin.value = ""
                        pinPhase.value = "confirm"
                        error.value = null
                    }
                    pin.value != pinFirst.value -> {
                        // For example, 1234 followed by 1243 lands here. The error is set after
                        // PinReset is invoked, so it is the value left on screen.
                        PinReset(busy, pin, pinFirst, pinPhase, error)()
                        error.value = "PIN не совпадает"
                    }
                    else -> resetPin()
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(DesignTokens.sand).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back leaves the screen from the login itself and returns to it from recovery.
            IconButton(
                onClick = {
                    if (mode.intValue == 0) {
                        onLoggedOut()
                    } else {
                        mode.intValue = 0
                        // Clearing cabinets is needed because a pending choice would otherwise
                        // keep its prompt and buttons on the login view.
                        cabinets.value = emptyList()
                        PinReset(busy, pin, pinFirst, pinPhase, error)()
                    }
                },
                content = ScreenLambdas.AuthScreens.backIcon,
            )
            Text(
                if (mode.intValue == 0) "Вход в кабинет" else "Восстановление PIN",
                color = DesignTokens.navyDeep,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = appFontFamily,
            )
        }
        DesignChatArea {
            DesignAgentMsg(
                when {
                    // The checks run in order, so a pending cabinet choice overrides every mode's
                    // prompt. Mode 3 falls through to the phase test.
                    cabinets.value.isNotEmpty() -> "На этот номер открыто несколько кабинетов. Выберите нужный."
                    mode.intValue == 0 -> "Введите номер телефона и PIN-код из 4 цифр."
                    mode.intValue == 1 -> "Восстановим PIN: пришлём код в SMS на номер кабинета."
                    mode.intValue == 2 -> hint.value
                    pinPhase.value == "create" -> "Код подтверждён. Придумайте новый PIN из 4 цифр."
                    else -> "Повторите новый PIN."
                },
            )
            DesignFormCard {
                if (cabinets.value.isNotEmpty()) {
                    cabinets.value.forEach { c ->
                        DesignGoldButton(text = c.label ?: c.cabinetKind.orEmpty(), enabled = !busy.value, onClick = {
                            cabinets.value = emptyList()
                            if (mode.intValue == 0) {
                                // In login, the pick is sent straight back with the kept PIN. In
                                // recovery, it only sets the kind and opens the new-PIN step.
                                login(c.cabinetKind)
                            } else {
                                recoveryKind.value = c.cabinetKind
                                mode.intValue = 3
                            }
                        })
                    }
                } else if (mode.intValue == 2) {
                    DesignFormLabel("Код из SMS")
                    DesignOtpRow(
                        digits = sms.value ?: List(4) { "" },
                        onChange = remember { PinLoginSmsSink(sms) },
                        focusRequesters = otpFocus,
                    )
                    // Resend reuses sendCode, which sets mode 2 again and writes a fresh hint.
                    TextButton(onClick = { sendCode() }, content = ScreenLambdas.AuthScreens.resendCodeLabel)
                    AuthErrorLine(error.value)
                    DesignGoldButton(text = "Подтвердить", enabled = !busy.value, onClick = { verifyCode() })
                } else {
                    // The phone field shows only in modes 0 and 1. Mode 3 uses the number kept
                    // from mode 1.
                    if (mode.intValue < 2) {
                        DesignFormLabel("Мобильный телефон")
                        DesignPhoneField(phone.value, remember { PinLoginPhoneFilter(phone) })
                    }
                    AuthErrorLine(error.value)
                    if (mode.intValue == 1) {
                        DesignGoldButton(text = "Получить код", enabled = !busy.value, onClick = { sendCode() })
                    } else {
                        DesignFormLabel(if (mode.intValue == 0) "PIN-код" else "Новый PIN")
                        // Red while an error stands and nothing new is typed.
                        PinDots(length = pin.value.length, error = error.value != null && pin.value.isEmpty())
                        PinPad(
                            onKey = onKey,
                            onDelete = remember { PinBackspace(busy, pin) },
                            onReset = remember { PinReset(busy, pin, pinFirst, pinPhase, error) },
                        )
                    }
                }
            }
            // Recovery is offered only from the login. Entering it clears the typed PIN and any
            // error.
            if (mode.intValue == 0) {
                TextButton(
                    onClick = {
                        mode.intValue = 1
                        pin.value = ""
                        error.value = null
                    },
                    content = ScreenLambdas.AuthScreens.forgotPinLabel,
                )
            }
        }
    }
}
