/*
 * Runs a guided tour over the cabinet overview. Elements record their on-screen bounds under a
 * step key, and an overlay darkens everything except the current step's element while a card shows
 * its text. The cabinet owns the step index and the bounds map. The overlay only reads them and
 * reports next, skip and taps on the highlighted area through callbacks. A separate dialog marks
 * the end of the tour.
 */
package ru.cylalia.siberia.ai.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/** One stop of the cabinet tour: the key of the overview target it highlights. */
data class CabinetTourStep(val key: String, val title: String, val text: String)

/** The overview's tour targets in the order the user meets them: content first, then the bell and the tabs. */
val cabinetTourSteps = listOf(
    CabinetTourStep("stats", "Ваши показатели", "Здесь видно, сколько у вас обращений, что в работе и как идёт проверка профиля."),
    CabinetTourStep("legal", "Юридическая помощь", "Опишите ситуацию — юристы организации рассмотрят обращение и свяжутся с вами."),
    CabinetTourStep("inquiry", "Другие вопросы", "Сопровождение, поддержка, любые вопросы к организации — тоже через обращение."),
    CabinetTourStep("membership", "Членство и документы", "Анкета, документы и статус вашей заявки собраны здесь."),
    CabinetTourStep("apps", "Мои заявки", "Все ваши обращения и их статусы: новое, в работе, выполнено."),
    CabinetTourStep("bell", "Уведомления", "Колокольчик сообщит об ответах на обращения и новостях организации."),
    CabinetTourStep("tabs", "Разделы кабинета", "Внизу — обзор, профиль, чат с агентом и членство. Переключайтесь в любой момент."),
)

/**
 * Records the element's bounds (root coordinates) under [key] in [targets], which the cabinet
 * holds as a mutable state map, and outlines it in gold while it is the active step.
 */
fun Modifier.cabinetTourTarget(key: String, targets: Map<String, Rect>, activeKey: String?): Modifier =
    onGloballyPositioned {
        /**
         * The bounds are read after every layout pass, so a scrolled or resized element updates
         * its entry.
         */
        val bounds = it.boundsInRoot()
        /**
         * Writing only when the bounds differ keeps repeated layout passes from rewriting an
         * unchanged entry.
         */
        if (targets[key] != bounds) (targets as MutableMap<String, Rect>)[key] = bounds
    }.then(if (key == activeKey) Modifier.border(2.dp, DesignTokens.gold, RoundedCornerShape(14.dp)) else Modifier)

/**
 * The extension and this function compile to the same JVM signature (Modifier, String, Map,
 * String), so this one needs its own JVM name.
 */
@JvmName("cabinetTourTargetOf")
fun cabinetTourTarget(modifier: Modifier, key: String, targets: Map<String, Rect>, activeKey: String?): Modifier =
    modifier.cabinetTourTarget(key, targets, activeKey)

/**
 * Scrim over the cabinet with the step's target cut out. [rootOrigin] is the cabinet's position in
 * the root, which the overlay shares, so root bounds are shifted by it. A tap inside the cut-out
 * calls [onTapTarget].
 */
@Composable
fun CabinetTourOverlay(
    step: Int,
    targets: Map<String, Rect>,
    rootOrigin: Offset,
    onNext: () -> Unit,
    onTapTarget: () -> Unit,
    onSkip: () -> Unit,
) {
    // A step outside the list, such as 7 with seven steps, draws nothing.
    val s = cabinetTourSteps.getOrNull(step) ?: return
    // Without a recorded target, hole is null: the scrim covers everything, taps do nothing and
    // the card sits at the bottom. For example, root bounds at (100, 500) with the cabinet at (0,
    // 80) become (100, 420) here.
    val hole = targets[s.key]?.translate(-rootOrigin)
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .drawBehind {
                // Even-odd fill leaves the rounded target area out of the scrim.
                drawPath(Path().apply {
                    // With even-odd fill, the rounded rectangle inside the full-screen rectangle
                    // is covered twice and is left unpainted.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(Offset.Zero, size))
                    // The cut-out is 6 dp larger than the target on every side, with 14 dp
                    // corners.
                    if (hole != null) addRoundRect(RoundRect(hole.inflate(6.dp.toPx()), CornerRadius(14.dp.toPx())))
                }, Color(0xB30F1A2E))
            }
            .pointerInput(hole) {
                // Keyed on hole, so the detector restarts when the target moves. It tests the same
                // 6 dp inflation as the drawn cut-out, so the tappable area matches what is seen.
                // Taps elsewhere call nothing.
                detectTapGestures { if (hole?.inflate(6.dp.toPx())?.contains(it) == true) onTapTarget() }
            },
    ) {
        // The card goes to the half of the screen the target is not in.
        val atTop = hole != null && hole.center.y > constraints.maxHeight / 2f
        Column(
            Modifier.align(if (atTop) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 40.dp).fillMaxWidth()
                .background(DesignTokens.surface, RoundedCornerShape(18.dp)).padding(18.dp),
        ) {
            // step is zero-based, so the first stop reads "1 из 7".
            Text("${step + 1} из ${cabinetTourSteps.size}", color = DesignTokens.gold, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            Text(s.title, Modifier.padding(top = 4.dp), color = DesignTokens.navyDeep, fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
            Text(s.text, Modifier.padding(top = 6.dp), color = DesignTokens.text, fontSize = 14.sp,
                lineHeight = 20.sp, fontFamily = appFontFamily)
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onSkip) {
                    Text("Пропустить", color = DesignTokens.muted, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
                }
                Button(onClick = onNext, colors = ButtonDefaults.buttonColors(containerColor = DesignTokens.navy)) {
                    Text("Далее", color = Color.White, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
                }
            }
        }
    }
}

@Composable
fun CabinetTourDoneDialog(onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing its button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Понятно", color = DesignTokens.navy, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily)
            }
        },
        title = { Text("Тур завершён", color = DesignTokens.navyDeep, fontWeight = FontWeight.ExtraBold, fontFamily = appFontFamily) },
        text = {
            Text("Теперь вы знаете, где что находится в кабинете. Вопросы можно задать агенту во вкладке «Чат».",
                color = DesignTokens.text, fontFamily = appFontFamily)
        },
        containerColor = DesignTokens.surface,
    )
}
