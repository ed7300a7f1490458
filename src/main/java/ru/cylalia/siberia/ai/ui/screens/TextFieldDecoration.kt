/*
 * Decorates a form text field, showing the step's placeholder in muted 15sp text only while the
 * value is empty and the placeholder is not blank.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.ui.theme.muted

/** decorationBox поля анкеты: показывает плейсхолдер, пока значение пустое. */
internal class TextFieldDecoration(
    private val value: String,
    private val step: AnketaStepDef,
) : @Composable (@Composable () -> Unit) -> Unit {

    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        if (value.isEmpty() && step.placeholder.isNotBlank()) {
            Text(step.placeholder, color = muted, fontSize = 15.sp)
        }
        // Called regardless of the placeholder, so the editable field is always composed.
        inner()
    }
}
