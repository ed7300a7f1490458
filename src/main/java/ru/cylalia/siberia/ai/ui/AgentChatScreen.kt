package ru.cylalia.siberia.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.AiChatHistoryItem
import ru.cylalia.siberia.ai.data.AiChatRequest
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage
import ru.cylalia.siberia.ai.ui.components.DesignAgentBubble
import ru.cylalia.siberia.ai.ui.components.DesignTypingBubble
import ru.cylalia.siberia.ai.ui.components.DesignUserBubble
import ru.cylalia.siberia.ai.ui.screens.NoOpAction
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily
import java.util.UUID

/**
 * Chat with the organisation's AI agent. [embedded] is true inside the cabinet, which supplies the
 * status-bar spacer above and the tab bar below, so the screen adds no window insets of its own.
 */
@Composable
fun AgentChatScreen(
    api: SvoApiService,
    embedded: Boolean = false,
    showTourOffer: Boolean = false,
    onStartCabinetTour: () -> Unit = NoOpAction,
    onDeclineCabinetTour: () -> Unit = NoOpAction,
) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatBubble>() }
    val inviteDismissed = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The invite is added once while the cabinet offers the tour; answering it here dismisses it.
    LaunchedEffect(showTourOffer) {
        if (showTourOffer && !inviteDismissed.value && messages.none(AcceptTourFilter)) {
            messages.add(ChatBubble("tour-invite", "assistant",
                "Здравствуйте! Я — ИИ-агент организации. Показать, как устроен ваш кабинет? Это займёт минуту.",
                tourInvite = true))
        }
    }
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Column(
        Modifier.fillMaxSize().background(DesignTokens.sand)
            .then(if (embedded) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing)),
    ) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val items = messages.toList()
            val content = ChatItemContent(items, onStartCabinetTour, onDeclineCabinetTour, messages, inviteDismissed)
            items(
                items.size,
                ItemKeyLookup(BubbleIdSelector, items),
                ItemContentTypeLookup(ItemsDefaultContentType, items),
            ) { index -> content(this, index) }
        }
        Row(
            Modifier.fillMaxWidth().background(DesignTokens.surface).padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.weight(1f).background(DesignTokens.sand, RoundedCornerShape(14.dp))
                    .border(1.dp, DesignTokens.line, RoundedCornerShape(14.dp)).padding(12.dp),
            ) {
                if (input.value.isEmpty()) {
                    Text("Спросите агента…", color = DesignTokens.muted, fontSize = 14.sp, fontFamily = appFontFamily)
                }
                BasicTextField(
                    value = input.value, onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = DesignTokens.text, fontSize = 14.sp, fontFamily = appFontFamily),
                    maxLines = 4,
                )
            }
            IconButton(onClick = { send(scope, api, messages, input) }, enabled = input.value.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = DesignTokens.navy)
            }
        }
    }
}

/**
 * Sends the typed text with the earlier user and agent turns as history. Each send has its own
 * typing bubble, so replies arriving out of order remove only their own.
 */
private fun send(
    scope: CoroutineScope,
    api: SvoApiService,
    messages: SnapshotStateList<ChatBubble>,
    input: MutableState<String>,
) {
    val text = input.value.trim()
    if (text.isEmpty()) return
    val history = messages.filter { !it.typing && !it.error && !it.tourInvite }
        .map { AiChatHistoryItem(it.role, it.text) }
    val typingId = UUID.randomUUID().toString()
    messages.add(ChatBubble(UUID.randomUUID().toString(), "user", text))
    messages.add(ChatBubble(typingId, "assistant", "", typing = true))
    input.value = ""
    scope.launch {
        try {
            // A response without a reply shows as an error bubble.
            val reply = api.aiChat(AiChatRequest(text, history)).reply ?: error("Агент не ответил. Попробуйте ещё раз.")
            messages.removeAll(SendTypingMatcher(typingId))
            messages.add(ChatBubble(UUID.randomUUID().toString(), "assistant", reply))
        } catch (e: Exception) {
            messages.removeAll(SendTypingMatcher(typingId))
            messages.add(ChatBubble(UUID.randomUUID().toString(), "assistant",
                e.userMessage("Агент сейчас недоступен. Попробуйте позже."), error = true))
        }
    }
}

@Composable
internal fun ChatRow(
    bubble: ChatBubble,
    onAcceptTour: () -> Unit = NoOpAction,
    onDeclineTour: () -> Unit = NoOpAction,
) {
    when {
        bubble.typing -> DesignTypingBubble()
        bubble.role == "user" -> DesignUserBubble(bubble.text)
        bubble.error -> Text(
            bubble.text,
            Modifier.widthIn(max = 340.dp).background(Color(0xFFFDECEC), RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color(0xFFB42318), fontSize = 14.sp, fontFamily = appFontFamily,
        )
        bubble.tourInvite -> Column {
            DesignAgentBubble(bubble.text)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onAcceptTour) {
                    Text("Пройти тур", color = DesignTokens.gold, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
                }
                TextButton(onClick = onDeclineTour) {
                    Text("Не сейчас", color = DesignTokens.muted, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
                }
            }
        }
        else -> DesignAgentBubble(bubble.text)
    }
}

/** Removes the invite for good and starts the tour. */
internal fun acceptTour(
    messages: SnapshotStateList<ChatBubble>,
    onStartCabinetTour: () -> Unit,
    inviteDismissed: MutableState<Boolean>,
) {
    inviteDismissed.value = true
    messages.removeAll(AcceptTourFilter)
    onStartCabinetTour()
}

/** Removes the invite for good; the cabinet stores the tour as done. */
internal fun declineTour(
    messages: SnapshotStateList<ChatBubble>,
    onDeclineCabinetTour: () -> Unit,
    inviteDismissed: MutableState<Boolean>,
) {
    inviteDismissed.value = true
    messages.removeAll(DeclineTourFilter)
    onDeclineCabinetTour()
}
