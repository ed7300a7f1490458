/*
 * Holds composable lambdas, grouped by screen area, that supply button label text and back-arrow
 * icons as content slots. The label lambdas take a RowScope receiver, so they fit slots whose
 * content is laid out in a Row; the icon lambdas take no receiver. Each lambda is a val built
 * once, so callers pass the same instance on every recomposition.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily
import ru.cylalia.siberia.ai.ui.theme.gold
import ru.cylalia.siberia.ai.ui.theme.navy

object ScreenLambdas {
    object AnketaFlow {
        internal val galleryLabel: @Composable RowScope.() -> Unit = {
            Text("Галерея", color = navy, fontWeight = FontWeight.SemiBold)
        }
        /**
         * With contentDescription null, accessibility services get no label for the icon; the gold
         * tint is drawn at 85% opacity.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = gold.copy(alpha = 0.85f)
            )
        }
        internal val resendCodeLabel: @Composable RowScope.() -> Unit = {
            Text("Отправить код ещё раз", color = navy, fontWeight = FontWeight.SemiBold)
        }
        internal val skipLabel: @Composable RowScope.() -> Unit = {
            Text("Пропустить", color = navy, fontWeight = FontWeight.SemiBold)
        }
    }

    object AuthScreens {
        /**
         * Unlike the gold arrow in AnketaFlow, this one is navy at full opacity.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = DesignTokens.navy)
        }
        /**
         * Same text as the AnketaFlow label, but uses the DesignTokens navy and the app font
         * family, with default weight instead of SemiBold.
         */
        internal val resendCodeLabel: @Composable RowScope.() -> Unit = {
            Text("Отправить код ещё раз", color = DesignTokens.navy, fontFamily = appFontFamily)
        }
        /**
         * Only this label sets a font size, fixing it at 15sp.
         */
        internal val forgotPinLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Забыли PIN?",
                color = DesignTokens.navy,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = appFontFamily,
            )
        }
    }

    object Cabinet {
        internal val readAllLabel: @Composable RowScope.() -> Unit = {
            Text("Прочитать все", color = DesignTokens.navy, fontFamily = appFontFamily)
        }
    }
}
