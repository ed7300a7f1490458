/*
 * Renders the app's entry flow as three full-screen composables: a paged onboarding, a home menu,
 * and a chat-styled choice of sign-up path, plus the card row used by that choice. None of these
 * screens navigates on its own. Each reports user actions only through the lambdas it receives, so
 * the caller decides which screen comes next. The onboarding keeps one piece of state, the current
 * slide index, in a remembered int. The home and path screens hold no state of their own beyond a
 * scroll position on the home screen. PathChoiceNativeScreen builds its list from PathCard rows
 * placed inside numbered ChatRevealItem blocks, in the same order they appear on screen.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.R
import ru.cylalia.siberia.ai.ui.components.ChatRevealAgentMessage
import ru.cylalia.siberia.ai.ui.components.ChatRevealItem
import ru.cylalia.siberia.ai.ui.components.ChatRevealThinkingIndicator
import ru.cylalia.siberia.ai.ui.components.ChatRevealUserMessage
import ru.cylalia.siberia.ai.ui.components.DesignAgentCard
import ru.cylalia.siberia.ai.ui.components.DesignAgentMsg
import ru.cylalia.siberia.ai.ui.components.DesignAppTop
import ru.cylalia.siberia.ai.ui.components.DesignChatArea
import ru.cylalia.siberia.ai.ui.components.DesignCtaGold
import ru.cylalia.siberia.ai.ui.components.DesignCtaNavy
import ru.cylalia.siberia.ai.ui.components.DesignHeroSection
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/**
 * Steps through a fixed list of slides with one bottom button. On every slide but the last, the
 * button advances the index and a skip button calls onFinish. On the last slide the skip button
 * disappears and the bottom button itself calls onFinish.
 */
@Composable
fun OnboardingNativeScreen(
    onFinish: () -> Unit,
) {
    // The list is not wrapped in remember, so it is rebuilt on each recomposition. Its size alone
    // drives lastIndex, the number of dots and the point where the button switches to finishing,
    // so adding a slide here needs no other change.
    val slides = listOf(
        SlideData(
            eyebrow = "РОО «Рассвет»",
            title = "Рассвет ИИ",
            accent = "Личный помощник",
            text = "Путеводитель по регистрации и созданию личного кабинета — шаг за шагом, в одном диалоге.",
            showAccent = true,
        ),
        SlideData(
            eyebrow = "Семья организации",
            title = "Три пути вступления",
            accent = null,
            text = "Участник СВО, родственник или сторонник — выберите свой путь. Поля анкеты как на сайте, шаг за шагом.",
            showAccent = false,
        ),
        SlideData(
            eyebrow = "Всегда рядом",
            title = "Помощь и кабинет",
            accent = null,
            text = "Юрпомощь, обращения, документы и уведомления. После входа по PIN — ваш личный кабинет.",
            showAccent = false,
        ),
    )

    // A plain remember keeps the index across recompositions but not across configuration changes,
    // so a rotation starts the onboarding again at slide 0.
    var index by remember { mutableIntStateOf(0) }
    // With the three slides above, lastIndex is 2, so isLast is true only when index is 2.
    val isLast = index == slides.lastIndex
    // The index cannot run past the list, because it is only incremented while isLast is false.
    // From index 1 a tap moves to 2, and the next tap calls onFinish instead of incrementing.
    val slide = slides[index]

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFFBF8F2),
                        DesignTokens.sand,
                        Color(0xFFEFE6D6),
                    ),
                ),
            ),
    ) {
        // Only the top and bottom safe-drawing insets are applied here; the sides rely on the
        // fixed 20 dp padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Bottom))
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 48.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // On the last slide a 48 dp spacer takes the button's place. Without it the header
                // row would collapse and the slide content below would shift upward.
                if (!isLast) {
                    TextButton(onClick = onFinish) {
                        Text(
                            text = "Пропустить",
                            fontFamily = appFontFamily,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = DesignTokens.navy,
                            letterSpacing = 0.3.sp,
                        )
                    }
                } else {
                    Spacer(Modifier.height(48.dp))
                }
            }

            // weight(1f) gives this column all the height left over after the header row, the dots
            // and the bottom button. The slide content is centred vertically in that space.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier.size(152.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(24.dp))
                // The eyebrow is uppercased when drawn, so the slide data can keep it in normal
                // case.
                Text(
                    text = slide.eyebrow.uppercase(),
                    fontFamily = appFontFamily,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = DesignTokens.gold,
                    letterSpacing = 0.72.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = slide.title,
                    fontFamily = appFontFamily,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = DesignTokens.navyDeep,
                    letterSpacing = (-0.6).sp,
                    lineHeight = 34.sp,
                    textAlign = TextAlign.Center,
                )
                // The accent shows only when both the flag is set and the text is non-blank. With
                // the current data, only the first slide meets both conditions.
                if (slide.showAccent && !slide.accent.isNullOrBlank()) {
                    Text(
                        text = slide.accent,
                        modifier = Modifier.padding(top = 8.dp),
                        fontFamily = appFontFamily,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = DesignTokens.gold,
                        letterSpacing = 0.3.sp,
                    )
                }
                Text(
                    text = slide.text,
                    modifier = Modifier.padding(top = 12.dp),
                    fontFamily = appFontFamily,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = DesignTokens.muted,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Page indicator: the current slide's dot is wider
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One dot is drawn per slide, so the dot count always matches slides.size. The
                // active dot's width changes as soon as index changes.
                slides.indices.forEach { i ->
                    val active = i == index
                    Box(
                        modifier = Modifier
                            .height(8.dp)
                            .width(if (active) 22.dp else 8.dp)
                            .clip(CircleShape)
                            .background(if (active) DesignTokens.navy else Color(0x2E1A2B4A)),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            // The same box serves as both the forward button and the finish button; its gradient,
            // label and text colour all switch on isLast. The bottom padding comes before clip and
            // clickable, so it is an outer margin that does not respond to taps. The 16 dp
            // vertical padding comes after clickable, so it lies inside the tappable area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 22.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        if (isLast) {
                            Brush.linearGradient(listOf(Color(0xFFD4B65E), DesignTokens.gold))
                        } else {
                            Brush.linearGradient(listOf(DesignTokens.navyMid, DesignTokens.navyDeep))
                        },
                    )
                    .clickable {
                        // Incrementing the state-backed index triggers a recomposition that shows
                        // the next slide and moves the active dot.
                        if (isLast) onFinish() else index++
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (isLast) "Начать" else "Далее",
                    fontFamily = appFontFamily,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (isLast) DesignTokens.navyDeep else Color.White,
                )
            }
        }
    }
}

/**
 * Stateless home menu. The two call-to-action components forward onFamily and onHelp, and the text
 * button at the bottom forwards onLogin. Nothing is called until the user taps.
 */
@Composable
fun MainHomeNativeScreen(
    onFamily: () -> Unit,
    onHelp: () -> Unit,
    onLogin: () -> Unit,
) {
    // The background is set before the insets padding, so the sand colour also fills the area
    // behind the system bars. verticalScroll comes after the padding, so scrolled content stays
    // inside the safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DesignTokens.sand)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        DesignHeroSection()
        // The negative 12 dp offset draws this column so that it overlaps the bottom of the hero
        // section. An offset moves only drawing and touch handling, not layout, so the column's
        // measured space still ends 12 dp below its visible content, on top of the 24 dp bottom
        // padding.
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp)
                .offset(y = (-12).dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DesignAgentCard()
            DesignAgentMsg("Выберите, с чего начнём — я проведу по шагам.")
            DesignCtaGold("Стать частью семьи РОО «Рассвет»", onFamily)
            DesignCtaNavy("Сделать обращение / Получить помощь", onHelp)
            Text(
                text = "Дальше: ветеран · родственник · сторонник — как на сайте.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                fontFamily = appFontFamily,
                fontSize = 12.sp,
                color = DesignTokens.muted,
                textAlign = TextAlign.Center,
            )
            // The whole row width is tappable because of fillMaxWidth, although the label stays
            // centred.
            TextButton(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "Войти в кабинет",
                    fontFamily = appFontFamily,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = DesignTokens.muted,
                    letterSpacing = 0.66.sp,
                )
            }
        }
    }
}

/**
 * onPick receives one of three fixed keys: "fighter", "relative" or "supporter". These are the
 * strings passed in the PathCard clicks below.
 */
@Composable
fun PathChoiceNativeScreen(
    onBack: () -> Unit,
    onPick: (String) -> Unit,
) {
    // A top bar with onBack, followed by a chat-style area. Each of the three cards sends its
    // fixed key through onPick; back navigation goes only through DesignAppTop.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DesignTokens.sand)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalAlignment = Alignment.Start,
    ) {
        DesignAppTop("Выбор пути", onBack)
        DesignChatArea {
            // The numbers given to the reveal items run from 0 to 6 in screen order, one per
            // visible entry.
            ChatRevealItem(0) {
                ChatRevealUserMessage("Хочу стать частью семьи организации")
            }
            ChatRevealItem(1) {
                ChatRevealThinkingIndicator()
            }
            // This agent message receives its number, 2, directly as index rather than through a
            // ChatRevealItem wrapper like its neighbours.
            ChatRevealAgentMessage(
                index = 2,
                text = "Отлично. Выберите, кто вы — от этого зависят шаги анкеты и момент открытия кабинета.",
            )
            ChatRevealItem(3) {
                // Only this first card sets accent to true, so it is the only one drawn with the
                // gold tint and gradient badge.
                PathCard(
                    num = "1",
                    title = "Я — участник СВО (ветеран)",
                    text = "Боевое братство, поддержка семей, юрпомощь и ветеранская работа. С шага УД/медалью.",
                    accent = true,
                    onClick = { onPick("fighter") },
                )
            }
            ChatRevealItem(4) {
                PathCard(
                    num = "2",
                    title = "Я — родственник участника СВО",
                    text = "Поддержка членов семей, законные представители и опекуны, которым помогает организация.",
                    accent = false,
                    onClick = { onPick("relative") },
                )
            }
            ChatRevealItem(5) {
                PathCard(
                    num = "3",
                    title = "Я — сторонник организации",
                    text = "Хочу поддержать «Рассвет» и развивать движение. В заявке — ФИО, мотивация и статус.",
                    accent = false,
                    onClick = { onPick("supporter") },
                )
            }
            // The closing note is drawn without an avatar and carries index 6 in both the wrapper
            // and the message.
            ChatRevealItem(6) {
                ChatRevealAgentMessage(
                    index = 6,
                    text = "Заявляя участие, вы соглашаетесь с условиями и даёте согласие на обработку ПД. После одобрения откроется кабинет в приложении.",
                    showAvatar = false,
                )
            }
        }
    }
}

/**
 * Draws one selectable path option: a numbered badge on the left and a title over a description on
 * the right. The whole card is a single click target that calls onClick. The accent flag only
 * changes colours, never the layout.
 */
@Composable
internal fun PathCard(
    num: String,
    title: String,
    text: String,
    accent: Boolean,
    onClick: () -> Unit,
) {
    // One shape object is shared by the shadow, clip and border, so all three follow the same 18
    // dp corners.
    val shape = RoundedCornerShape(18.dp)
    // The modifier order matters. The shadow comes before clip, so it is drawn outside the clipped
    // area. Clip comes before background and clickable, so the fill and the ripple stay inside the
    // rounded corners. The border comes after the background, so it is drawn on top of it. The
    // inner padding comes last, so that padding is still part of the tappable card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                shape = shape,
                ambientColor = DesignTokens.shadowCard,
                spotColor = DesignTokens.shadowCard,
            )
            .clip(shape)
            .background(
                if (accent) {
                    // The accented card fades from white to 12 percent gold across its diagonal.
                    Brush.linearGradient(listOf(Color.White, DesignTokens.gold.copy(alpha = 0.12f)))
                } else {
                    // A two-stop gradient of the same colour gives a flat white fill. It also
                    // keeps both branches as a Brush, so they match the same background overload.
                    Brush.linearGradient(listOf(Color.White, Color.White))
                },
            )
            .border(
                1.dp,
                if (accent) DesignTokens.gold.copy(alpha = 0.35f) else DesignTokens.line,
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge is a fixed 34 dp square, so its size does not change with the length of num.
        // The accented badge gets a gold gradient with a zero-width border, while the plain badge
        // gets a flat 18 percent gold fill with a 1 dp gold outline.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (accent) {
                        Brush.linearGradient(listOf(DesignTokens.goldSoft, DesignTokens.gold))
                    } else {
                        // As with the card background, two identical colour stops make a flat fill
                        // while keeping the Brush type.
                        Brush.linearGradient(
                            listOf(
                                DesignTokens.gold.copy(alpha = 0.18f),
                                DesignTokens.gold.copy(alpha = 0.18f),
                            ),
                        )
                    },
                )
                .border(
                    if (accent) 0.dp else 1.dp,
                    DesignTokens.gold.copy(alpha = 0.35f),
                    RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = num,
                fontFamily = appFontFamily,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                color = DesignTokens.navyDeep,
                letterSpacing = 0.44.sp,
            )
        }
        // weight(1f) gives the text column the width left after the badge and the 12 dp gap. Long
        // titles and descriptions therefore wrap onto more lines instead of widening the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                fontFamily = appFontFamily,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                color = DesignTokens.navyDeep,
                letterSpacing = (-0.3).sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = text,
                fontFamily = appFontFamily,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                color = DesignTokens.muted,
                lineHeight = 18.sp,
            )
        }
    }
}
