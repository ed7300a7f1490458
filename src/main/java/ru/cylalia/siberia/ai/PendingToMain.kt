/*
 * Navigates from pending to main, popping pending inclusively so Back cannot return to it.
 */
package ru.cylalia.siberia.ai

import androidx.navigation.NavHostController

internal class PendingToMain(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("main") {
            popUpTo("pending") { inclusive = true }
        }
    }
}
