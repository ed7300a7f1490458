package ru.cylalia.siberia.ai.ui.screens

/**
 * Calling this object changes nothing; its invoke body is empty.
 */
internal object OverviewPanelAction3 : () -> Unit {
    override fun invoke() { }
}
