/*
 * Shows the onboarding screen and handles its single completion callback by launching a coroutine
 * on the injected scope, which records completion in the session and then moves to the home route.
 */
package ru.cylalia.siberia.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.ui.screens.OnboardingNativeScreen

/** Онбординг: по завершении отмечаем его пройденным и переходим на "main", убирая "onboarding" из стека. */
internal class OnboardingDestination(
  private val scope: CoroutineScope,
  private val session: SessionManager,
  private val nav: NavHostController,
) {
  @Composable
  fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    OnboardingNativeScreen {
      scope.launch {
        // Navigation comes after this call in the same coroutine, so if marking throws, the user
        // stays on onboarding.
        session.markOnboardingDone()
        // Back from main cannot return here.
        nav.navigate("main") { popUpTo("onboarding") { inclusive = true } }
      }
    }
  }
}
