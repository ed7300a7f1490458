package ru.cylalia.siberia.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

private val FieldShape = RoundedCornerShape(12.dp)
private val GoldBrush = Brush.linearGradient(listOf(Color(0xFFD4B65E), DesignTokens.gold))

/** Full-width rounded button; a disabled one is dimmed and takes no taps. */
@Composable
private fun DesignButton(text: String, brush: Brush, textColor: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(if (enabled) 6.dp else 0.dp, shape, ambientColor = DesignTokens.shadowCard, spotColor = DesignTokens.shadowCard)
            .clip(shape)
            .background(brush, alpha = if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) textColor else textColor.copy(alpha = 0.5f),
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            fontFamily = appFontFamily,
        )
    }
}

@Composable
fun DesignCtaGold(text: String, onClick: () -> Unit) = DesignButton(text, GoldBrush, DesignTokens.navyDeep, true, onClick)

@Composable
fun DesignCtaNavy(text: String, onClick: () -> Unit) =
    DesignButton(text, Brush.linearGradient(listOf(DesignTokens.navyMid, DesignTokens.navyDeep)), Color.White, true, onClick)

@Composable
fun DesignGoldButton(text: String, enabled: Boolean, onClick: () -> Unit) =
    DesignButton(text, GoldBrush, DesignTokens.navyDeep, enabled, onClick)

/** Белая карточка формы со скруглением и мягкой тенью. */
@Composable
fun DesignFormCard(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, shape, ambientColor = DesignTokens.shadowCard, spotColor = DesignTokens.shadowCard)
            .clip(shape)
            .background(DesignTokens.surface)
            .border(1.dp, DesignTokens.line, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun DesignFormLabel(text: String) =
    Text(text, color = DesignTokens.navy, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)

@Composable
fun DesignFormHint(text: String) =
    Text(text, color = DesignTokens.muted, fontSize = 12.sp, lineHeight = 17.sp, fontFamily = appFontFamily)

@Composable
fun DesignFormLink(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text, color = DesignTokens.navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = appFontFamily)
    }
}

private val FieldText = TextStyle(color = DesignTokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = appFontFamily)

/** Поле телефона: префикс +7 и номер без него, цифровая клавиатура. */
@Composable
fun DesignPhoneField(value: String, onChange: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(FieldShape)
            .background(DesignTokens.sand)
            .border(1.dp, DesignTokens.line, FieldShape)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("+7 ", style = FieldText.copy(color = DesignTokens.navy))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = FieldText,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            decorationBox = { inner ->
                Box {
                    if (value.isEmpty()) Text("900 000-00-00", style = FieldText.copy(color = DesignTokens.muted.copy(alpha = 0.5f)))
                    inner()
                }
            },
        )
    }
}

/**
 * Код по клетке на цифру, клеток столько же, сколько focusRequesters. A typed digit moves focus to
 * the next cell; several digits at once (paste, autofill) fill the cells from this one on.
 * onFilled runs when the last cell gets a digit.
 */
@Composable
fun DesignOtpRow(
    digits: List<String>,
    onChange: (List<String>) -> Unit,
    focusRequesters: List<FocusRequester>,
    onFilled: () -> Unit = DesignOtpRowAction,
) {
    val n = focusRequesters.size
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (i in 0 until n) {
            val old = digits.getOrElse(i) { "" }
            BasicTextField(
                value = old,
                onValueChange = { v ->
                    // The cell's own digit is dropped from the input, so typing into a filled cell
                    // replaces it.
                    var typed = v.filter(Char::isDigit)
                    if (old.isNotEmpty() && typed.length > 1) typed = typed.replaceFirst(old, "")
                    val next = MutableList(n) { digits.getOrElse(it) { "" } }
                    if (typed.isEmpty()) next[i] = ""
                    typed.take(n - i).forEachIndexed { k, c -> next[i + k] = c.toString() }
                    onChange(next)
                    if (typed.isNotEmpty()) focusRequesters[minOf(i + typed.length, n - 1)].requestFocus()
                    else if (i > 0) focusRequesters[i - 1].requestFocus()
                    if (typed.isNotEmpty() && next.all { it.isNotEmpty() }) onFilled()
                },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .focusRequester(focusRequesters[i])
                    .clip(FieldShape)
                    .background(DesignTokens.sand)
                    .border(1.dp, if (old.isEmpty()) DesignTokens.line else DesignTokens.gold, FieldShape),
                singleLine = true,
                textStyle = FieldText.copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                decorationBox = { inner -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { inner() } },
            )
        }
    }
}
