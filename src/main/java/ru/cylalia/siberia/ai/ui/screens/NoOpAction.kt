package ru.cylalia.siberia.ai.ui.screens

/**
 * Shared empty callback, so callers pass one instance instead of a new lambda.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
