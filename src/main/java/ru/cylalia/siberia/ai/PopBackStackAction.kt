/*
 * Packages the back-stack pop as a no-argument function value for callbacks.
 */
package ru.cylalia.siberia.ai

import androidx.navigation.NavHostController

/** Действие «назад»: nav.popBackStack(). */
internal class PopBackStackAction(private val nav: NavHostController) : () -> Unit {
  override fun invoke() {
    nav.popBackStack()
  }
}
