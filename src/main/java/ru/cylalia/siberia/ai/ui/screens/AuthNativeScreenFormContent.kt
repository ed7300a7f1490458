/*
 * Renders the PIN entry card: dots sized to the PIN length, a hint, an optional error, a keypad,
 * and a spinner while busy. The caller owns all state as MutableState holders. Reading pin,
 * pinErrorFlash, error and busy here makes the card recompose when the handlers change them. Key
 * presses go to a PinDigitHandler built from those holders plus the API service, session and
 * onRegistered callback.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

@Composable
internal fun AuthNativeScreenFormContent(
  pin: MutableState<String>,
  pinErrorFlash: MutableState<Boolean>,
  error: MutableState<String?>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  pinPhase: MutableState<String>,
  pinFirst: MutableState<String>,
  api: SvoApiService,
  userType: String,
  cabinetKind: String,
  session: SessionManager,
  onRegistered: (String, String) -> Unit,
  phoneE164: MutableState<String>,
) {
  DesignFormCard {
    // Only the PIN length is passed, so the entered digits themselves are never drawn here.
    PinDots(length = pin.value.length, error = pinErrorFlash.value)
    Text(
      text = "4 цифры",
      color = DesignTokens.muted,
      fontSize = 14.sp,
      fontFamily = appFontFamily,
      textAlign = TextAlign.Center,
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 8.dp),
    )
    // The message and its top padding appear only while error holds a non-null string.
    error.value?.let { msg ->
      Text(
        text = msg,
        color = Color(0xFFB91C1C),
        fontSize = 13.sp,
        fontFamily = appFontFamily,
        textAlign = TextAlign.Center,
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 8.dp),
      )
    }
    Spacer(Modifier.height(12.dp))
    // Built anew on every recomposition without remember, so each build gets the current values of
    // plain parameters such as userType and cabinetKind.
    val onKey = PinDigitHandler(
      scope,
      busy,
      pin,
      pinPhase,
      pinFirst,
      error,
      pinErrorFlash,
      api,
      userType,
      cabinetKind,
      session,
      onRegistered,
      phoneE164,
    )
    // remember keeps the first instance of each across recompositions, and each is given only
    // state holders.
    val onDelete = remember { PinBackspace(busy, pin) }
    val onReset = remember { PinReset(busy, pin, pinFirst, pinPhase, error) }
    PinPad(
      onKey = onKey,
      onDelete = onDelete,
      onReset = onReset,
    )
    // The spinner shows below the pad only while busy is true.
    if (busy.value) {
      Box(
        Modifier
          .fillMaxWidth()
          .padding(top = 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(28.dp),
          color = DesignTokens.navy,
          strokeWidth = 2.dp,
        )
      }
    }
  }
}
