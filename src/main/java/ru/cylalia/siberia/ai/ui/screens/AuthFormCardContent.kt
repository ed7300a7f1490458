package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.PhoneBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignFormHint
import ru.cylalia.siberia.ai.ui.components.DesignFormLabel
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.components.DesignPhoneField
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/**
 * Phone entry card. Tapping the button sends phoneE164, not the typed phoneLocal; the two are
 * separate states.
 */
@Composable
private fun AuthFormCardContent(
    phoneLocal: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    csrfStore: CsrfStore,
    api: SvoApiService,
    session: SessionManager,
    phoneE164: MutableState<String>,
    hint: MutableState<String>,
    step: MutableIntState,
) {
    DesignFormCard {
        DesignFormLabel("Мобильный телефон")
        DesignPhoneField(
            phoneLocal.value,
            { phoneLocal.value = it },
        )
        DesignFormHint("Код придёт в SMS. Номер станет входом в кабинет.")
        // The error line appears only while error holds a message; null hides it.
        error.value?.let {
            Text(
                it,
                color = Color(0xFFB91C1C),
                fontSize = 13.sp,
                fontFamily = appFontFamily,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        DesignGoldButton(
            text = "Получить код",
            enabled = !busy.value,
            onClick = {
                scope.launch {
                    busy.value = true
                    // Clears the previous error so an old message does not stay on screen during a
                    // new attempt.
                    error.value = null
                    try {
                        // The CSRF token is ensured before sendPin, since the request depends on
                        // it.
                        csrfStore.ensure(api, session)
                        api.sendPin(PhoneBody(phoneE164.value))
                        hint.value = "Код отправлен на номер."
                        // Moves to step 1 only if sendPin returned without throwing.
                        step.intValue = 1
                    } catch (e: Exception) {
                        error.value = e.userMessage("Не удалось отправить SMS.")
                    } finally {
                        // Re-enables the button after both success and failure.
                        busy.value = false
                    }
                }
            },
        )
    }
}
