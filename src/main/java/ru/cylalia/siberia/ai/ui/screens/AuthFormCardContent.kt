/*
 * Renders the phone step of sign-in: a labelled phone field, a hint, an optional error line and a
 * send button. All state is hoisted, so the caller owns every MutableState holder and this card
 * only reads them and hands them to PhoneInputFilter and SendPinAction; anything those handlers
 * write comes back through the same holders and recomposes the card.
 */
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

import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignFormHint
import ru.cylalia.siberia.ai.ui.components.DesignFormLabel
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.components.DesignPhoneField
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/**
 * Phone entry card. Tapping the button normalises the typed phoneLocal and, once sent, keeps it
 * in phoneE164 (SendPinAction).
 */
@Composable
internal fun AuthFormCardContent(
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
        // The field shows phoneLocal.value and routes edits through a PhoneInputFilter built on
        // that same holder, so the typed text lives in the caller's state.
        DesignPhoneField(
            phoneLocal.value,
            PhoneInputFilter(phoneLocal),
        )
        DesignFormHint("Код придёт в SMS. Номер станет входом в кабинет.")
        // The error line appears only while error holds a non-null message; setting it back to
        // null removes the line.
        error.value?.let {
            Text(
                it,
                color = Color(0xFFB91C1C),
                fontSize = 13.sp,
                fontFamily = appFontFamily,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The button is disabled whenever busy is true.
        DesignGoldButton(
            text = "Получить код",
            enabled = !busy.value,
            onClick = SendPinAction(scope, csrfStore, api, session, busy, error, phoneLocal, phoneE164, hint, step),
        )
    }
}
