/*
 * Renders the home screen in an animated navigation destination. Each of its three callbacks is a
 * plain navigate call that pushes the target route onto the back stack.
 */
package ru.cylalia.siberia.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cylalia.siberia.ai.ui.screens.MainHomeNativeScreen

/** Главный экран: переходы на "path", "auth/relative" и "login". */
internal class MainHomeDestination(private val nav: NavHostController) {
  /**
   * backStackEntry is not read, because this screen takes no route arguments.
   */
  @Composable
  fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    MainHomeNativeScreen(
      onFamily = { nav.navigate("path") },
      onHelp = { nav.navigate("auth/relative") },
      onLogin = { nav.navigate("login") },
    )
  }
}
