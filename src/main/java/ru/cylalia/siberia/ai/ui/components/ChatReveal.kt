/*
 * Chat UI pieces: agent and user message bubbles, animated typing dots and a wrapper that reveals
 * any chat item after an index-based delay. ChatRevealItem holds a per-item visibility flag that a
 * LaunchedEffect flips after the delay, and two float animations follow that flag.
 * ChatRevealAgentMessage nests a timed typing-to-text switch inside that wrapper. Both timers
 * start when the item is first composed, so they run side by side, not one after the other.
 */
package ru.cylalia.siberia.ai.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/**
 * Shared by the typing, agent and user bubbles so their corners and shadow outlines match.
 */
private val ChatBubbleShape = RoundedCornerShape(18.dp)

/**
 * Cubic curve used by both reveal animations, so fade and slide stay in step.
 */
private val FlowAppearEasing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

/**
 * Появление элемента чата: fade + translateY(12dp→0) за 300 мс после задержки baseDelayMs + index * stepDelayMs.
 */
@Composable
fun ChatRevealItem(
    index: Int,
    replayKey: Any? = null,
    baseDelayMs: Int = 0,
    stepDelayMs: Int = 80,
    content: @Composable () -> Unit,
) {
    // Keyed on replayKey and index, so a new key or position recreates the flag as false and the
    // item hides again.
    var visible by remember(replayKey, index) { mutableStateOf(false) }
    // Converted through the current density: at density 2.0, 12 dp gives 24 px as the start
    // offset.
    val translatePx = with(LocalDensity.current) { 12.dp.toPx() }

    // Restarts whenever replayKey or index changes. For example, index 3 with the default step and
    // zero base waits 240 ms before showing.
    LaunchedEffect(replayKey, index) {
        visible = false
        delay((baseDelayMs + index * stepDelayMs).toLong())
        visible = true
    }

    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(300, easing = FlowAppearEasing),
        label = "chatRevealAlpha",
    )
    val translateY by animateFloatAsState(
        targetValue = if (visible) 0f else translatePx,
        animationSpec = tween(300, easing = FlowAppearEasing),
        label = "chatRevealY",
    )

    // Alpha and translation go through graphicsLayer, so the slide does not change the space the
    // item takes in layout.
    Box(
        Modifier.graphicsLayer {
            this.alpha = alpha
            this.translationY = translateY
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is composed at once, still transparent, so its own effects and timers start
        // before the reveal delay ends.
        content()
    }
}

/** Блок-мессадж агента: «печатает…» → появление реплики. */
@Composable
fun ChatRevealAgentMessage(
    index: Int,
    text: String,
    replayKey: Any? = null,
    showAvatar: Boolean = true,
) {
    // Uses the default base and step, so the delay before the fade-in is index × 80 ms.
    ChatRevealItem(index = index, replayKey = replayKey) {
        AgentTypingThenMessage(text = text, showAvatar = showAvatar)
    }
}

@Composable
private fun AgentTypingThenMessage(text: String, showAvatar: Boolean) {
    // Keyed on text, so new text brings back the typing bubble for another 420 ms.
    var typing by remember(text) { mutableStateOf(true) }

    // This 420 ms starts at composition, at the same time as the wrapper's delay. At index 5 the
    // item stays hidden for 400 ms, which leaves only 20 ms of typing once it starts to fade in.
    LaunchedEffect(text) {
        typing = true
        delay(420)
        typing = false
    }

    if (typing) {
        DesignTypingBubble()
    } else {
        DesignAgentBubble(text = text, showAvatar = showAvatar)
    }
}

@Composable
fun DesignTypingBubble() {
    // widthIn runs before fillMaxWidth, so the bubble is 92% of min(available, 340 dp). On a 400
    // dp screen that is 312.8 dp, and on a 300 dp screen it is 276 dp.
    Box(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth(0.92f)
            .shadow(
                elevation = 6.dp,
                shape = ChatBubbleShape,
                ambientColor = DesignTokens.shadowBubble,
                spotColor = DesignTokens.shadowBubble,
            )
            .clip(ChatBubbleShape)
            .background(DesignTokens.surface)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Column {
            Text(
                "Агент «Пример»",
                color = DesignTokens.gold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appFontFamily,
            )
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delays of 0, 120 and 240 ms put the three dots out of phase, which gives the
                // wave effect.
                repeat(3) { index ->
                    TypingDot(delayMs = index * 120)
                }
            }
        }
    }
}

@Composable
private fun TypingDot(delayMs: Int) {
    // Each dot owns its own infinite transition, so each keeps its own delay and timing.
    val transition = rememberInfiniteTransition(label = "typing")
    val alpha by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(480, delayMillis = delayMs),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dotAlpha",
    )
    Box(
        Modifier
            .size(7.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(DesignTokens.navy.copy(alpha = 0.55f)),
    )
}

/** Реплика агента; showAvatar — строка с аватаром и именем над текстом. */
@Composable
fun DesignAgentBubble(text: String, showAvatar: Boolean = true) {
    // Same sizing, shadow and padding as DesignTypingBubble, so the switch from typing to text
    // keeps the bubble's width and frame.
    Column(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth(0.92f)
            .shadow(6.dp, ChatBubbleShape, ambientColor = DesignTokens.shadowBubble, spotColor = DesignTokens.shadowBubble)
            .clip(ChatBubbleShape)
            .background(DesignTokens.surface)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        if (showAvatar) {
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A 20 dp avatar gives a monogram font size of 20 × 0.36 = 7.2 sp.
                AgentAvatar(20)
                Spacer(Modifier.width(8.dp))
                Text("Агент «Пример»", color = DesignTokens.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            }
        }
        Text(text, color = DesignTokens.text, fontSize = 14.sp, lineHeight = 20.sp, fontFamily = appFontFamily)
    }
}

/** Круглый аватар агента с монограммой «ИИ». */
@Composable
internal fun AgentAvatar(sizeDp: Int) {
    Box(
        Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(DesignTokens.goldSoft, DesignTokens.gold))),
        contentAlignment = Alignment.Center,
    ) {
        // The text size scales with sizeDp, so the monogram keeps the same proportion at any
        // avatar size.
        Text("ИИ", color = DesignTokens.navyDeep, fontSize = (sizeDp * 0.36f).sp, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
    }
}

/** Реплика пользователя: тёмный пузырь справа. */
@Composable
fun DesignUserBubble(text: String) {
    // The full-width Box with end alignment pushes the bubble to the right edge. The bubble itself
    // only grows to fit its text, up to 300 dp.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Text(
            text,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .shadow(6.dp, ChatBubbleShape, ambientColor = DesignTokens.shadowBubble, spotColor = DesignTokens.shadowBubble)
                .clip(ChatBubbleShape)
                .background(Brush.linearGradient(listOf(DesignTokens.navyMid, DesignTokens.navy)))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = appFontFamily,
        )
    }
}

/**
 * Has no ChatRevealItem wrapper, so user messages show at once, without fade, slide or delay.
 */
@Composable
fun ChatRevealUserMessage(text: String) = DesignUserBubble(text)

/** Строка «агент думает» с пульсирующими точками, без пузыря. */
@Composable
fun ChatRevealThinkingIndicator() {
    Row(
        Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same 120 ms stagger as inside the typing bubble, but the dots sit beside a text label
        // instead of inside a bubble.
        repeat(3) { TypingDot(delayMs = it * 120) }
        Text("Агент думает…", color = DesignTokens.muted, fontSize = 12.sp, fontFamily = appFontFamily)
    }
}
