/*
 * Shows the path-choice screen. Back pops one entry, and a picked kind is appended to "auth/", so
 * kind "relative" opens "auth/relative".
 */
package ru.cylalia.siberia.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cylalia.siberia.ai.ui.screens.PathChoiceNativeScreen

internal class PathChoiceDestination(private val nav: NavHostController) {
  @Composable
  fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    PathChoiceNativeScreen(
      onBack = { nav.popBackStack() },
      onPick = { kind -> nav.navigate("auth/$kind") },
    )
  }
}
