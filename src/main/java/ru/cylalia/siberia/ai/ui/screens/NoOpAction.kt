package ru.cylalia.siberia.ai.ui.screens

/**
 * Shared empty callback, so callers pass one instance instead of a new lambda.
 * Invoking it has no effect; for call sites needing a () -> Unit action.
 * Stateless singleton callback; invoking it has no effect whatsoever.
 * Another no-op singleton, usable wherever a () -> Unit is expected.
 * Calling this object changes nothing; its invoke body is empty.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
