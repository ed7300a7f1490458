package ru.cylalia.siberia.ai.ui

/**
 * Invoking it has no effect; for call sites needing a () -> Unit action.
 */
internal object TourInviteNoOp : () -> Unit {
    override fun invoke() {}
}
