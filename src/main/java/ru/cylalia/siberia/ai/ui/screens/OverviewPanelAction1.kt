package ru.cylalia.siberia.ai.ui.screens

/**
 * Stateless singleton callback; invoking it has no effect whatsoever.
 */
internal object OverviewPanelAction1 : () -> Unit {
    override fun invoke() { }
}
