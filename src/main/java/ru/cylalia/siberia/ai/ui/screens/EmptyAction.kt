/*
 * A do-nothing zero-argument callback that just returns Unit.
 */
package ru.cylalia.siberia.ai.ui.screens

@Suppress("FunctionName")
private object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
