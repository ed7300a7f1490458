/*
 * Navigation options: single-top launch, popping the back stack to "main" while keeping "main"
 * itself.
 */
package ru.cylalia.siberia.ai

import androidx.navigation.NavOptionsBuilder

internal object AppRootGoCabinet : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.launchSingleTop = true
        options.popUpTo("main") { inclusive = false }
    }
}
