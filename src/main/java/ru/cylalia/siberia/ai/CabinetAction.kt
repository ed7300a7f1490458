/*
 * Wraps goCabinet(nav) as a plain () -> Unit for callers that expect a lambda.
 */
package ru.cylalia.siberia.ai

import androidx.navigation.NavHostController

internal class CabinetAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        goCabinet(nav)
    }
}
