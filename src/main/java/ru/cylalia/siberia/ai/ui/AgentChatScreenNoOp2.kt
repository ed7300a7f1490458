package ru.cylalia.siberia.ai.ui

/**
 * Invoking it has no effect; for call sites needing a () -> Unit action.
 */
internal object AgentChatScreenNoOp2 : () -> Unit {
    override fun invoke() {}
}
