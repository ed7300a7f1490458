package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.ui.components.CabHelloTitle
import ru.cylalia.siberia.ai.ui.components.CabPanelBack
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

// Appeal panel: a scrollable column with a title, an optional legal-help note,
// a topic picker, a description field and a submit button.
@Composable
private fun AppealPanel(
    isLegal: Boolean, topic: String, text: String,
    onTopic: (String) -> Unit, onText: (String) -> Unit,
    busy: Boolean, onBack: () -> Unit, onSubmit: () -> Unit,
) {
    val topics = if (isLegal)
        // The leading empty entry is blank, so while it is selected the submit button stays
        // disabled until a real topic is picked.
        listOf("", "Жильё", "Выплаты и компенсации", "Льготы и статус", "Другое")
    else
        listOf("", "Льготы", "Мероприятия", "Документы", "Другое")
    // Padding is applied after verticalScroll, so the 14dp inset scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        CabPanelBack(onBack)
        CabHelloTitle("Обращение", if (isLegal) "Юридическая помощь" else "Другие вопросы")
        if (isLegal) {
            Text(
                "Для участников СВО и их семей.",
                Modifier.padding(bottom = 14.dp), color = DesignTokens.muted,
                fontSize = 13.sp, fontFamily = appFontFamily,
            )
        }
        DesignFormCard {
            Text("Тема", color = DesignTokens.navy, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            TopicPicker(topics, topic, onTopic)
            Spacer(Modifier.height(12.dp))
            Text("Описание", color = DesignTokens.navy, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            // Modifier order matters: the top padding comes before the background, so the 8dp gap
            // stays outside the sand fill, and the last padding insets the text 12dp inside the
            // border.
            BasicTextField(
                value = text, onValueChange = onText,
                modifier = Modifier.fillMaxWidth().height(110.dp).padding(top = 8.dp)
                    .background(DesignTokens.sand, RoundedCornerShape(12.dp))
                    .border(1.dp, DesignTokens.line, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                textStyle = TextStyle(color = DesignTokens.text, fontSize = 14.sp,
                    fontFamily = appFontFamily))
        }
        Spacer(Modifier.height(14.dp))
        // Enabled only when not busy and both topic and description are non-blank, so
        // whitespace-only input can't be sent; while busy the label shows "…" and repeat taps are
        // blocked.
        DesignGoldButton(
            if (busy) "…" else "Отправить обращение",
            !busy && topic.isNotBlank() && text.isNotBlank(), onSubmit,
        )
    }
}
