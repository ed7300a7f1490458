package ru.cylalia.siberia.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.R
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

private val CardShape = RoundedCornerShape(18.dp)

/** Верх главного экрана: тёмная плашка с логотипом; низ уходит под карточку агента (offset -12dp). */
@Composable
fun DesignHeroSection() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(Brush.verticalGradient(listOf(DesignTokens.navyMid, DesignTokens.navyDeep)))
            .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(88.dp))
        Text(
            "Сибирь ИИ",
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.4).sp,
            fontFamily = appFontFamily,
        )
        Text(
            "Помощник участников СВО, их семей и сторонников",
            modifier = Modifier.padding(top = 6.dp),
            color = DesignTokens.goldSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            fontFamily = appFontFamily,
        )
    }
}

/** Карточка агента: аватар, имя и подпись. */
@Composable
fun DesignAgentCard() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, CardShape, ambientColor = DesignTokens.shadowCard, spotColor = DesignTokens.shadowCard)
            .clip(CardShape)
            .background(DesignTokens.surface)
            .border(1.dp, DesignTokens.goldRing, CardShape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AgentAvatar(44)
        Column {
            Text("Агент «Пример»", color = DesignTokens.navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
            Text("ИИ-помощник организации · на связи", color = DesignTokens.muted, fontSize = 12.sp, fontFamily = appFontFamily)
        }
    }
}

/** Реплика агента без строки имени (имя уже в карточке над ней). */
@Composable
fun DesignAgentMsg(text: String) = DesignAgentBubble(text = text, showAvatar = false)

/** Подсказка агента: золотистая плашка. */
@Composable
fun DesignHintBubble(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DesignTokens.hintBg)
            .border(1.dp, DesignTokens.hintBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = DesignTokens.navy,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        fontFamily = appFontFamily,
    )
}

/** Лента чата: прокручиваемая колонка, занимающая остаток экрана. */
@Composable
fun DesignChatArea(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Метка дня по центру ленты. */
@Composable
fun ColumnScope.DesignChatDay() {
    Text(
        "Сегодня",
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .clip(RoundedCornerShape(50))
            .background(DesignTokens.line)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = DesignTokens.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = appFontFamily,
    )
}

/** Верхняя строка экрана: «← Назад» и заголовок. */
@Composable
fun DesignAppTop(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onBack) {
            Text("← Назад", color = DesignTokens.navy, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
        }
        Text(title, color = DesignTokens.navyDeep, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
    }
}
