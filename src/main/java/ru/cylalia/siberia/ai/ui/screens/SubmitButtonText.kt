/*
 * Chooses the submit button's label from the busy flag, the current step and whether an SMS was
 * sent.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal fun submitButtonText(
    step: AnketaStepDef?,
    busy: MutableState<Boolean>,
    smsSent: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    val t = when {
        // Branch order decides ties: busy overrides everything, a DOCS_SIGN step asks for a code
        // until one is sent, and a null step falls through to the default label.
        isBusy(busy) -> "…"
        step?.type == AnketaFieldType.DOCS_SIGN && !isSmsSent(smsSent) -> "Получить код SMS"
        step?.type == AnketaFieldType.DOCS_SIGN -> "Подписать через SMS"
        step?.id == "agree" -> "Отправить анкету"
        else -> "Далее"
    }
    Text(text = t, fontWeight = FontWeight.ExtraBold)
}
