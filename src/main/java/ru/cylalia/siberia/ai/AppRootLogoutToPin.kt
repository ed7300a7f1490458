/*
 * Navigation options popping inclusively to destination id 0, so that entry goes too.
 */
package ru.cylalia.siberia.ai

import androidx.navigation.NavOptionsBuilder

internal object AppRootLogoutToPin : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo(0) { inclusive = true }
    }
}
