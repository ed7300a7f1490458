/*
 * Sets single-top launch and pops entries above "main", leaving "main" on the back stack.
 */
package ru.cylalia.siberia.ai

import androidx.navigation.NavOptionsBuilder

internal object AppRootGoPending : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.launchSingleTop = true
        options.popUpTo("main") { inclusive = false }
    }
}
