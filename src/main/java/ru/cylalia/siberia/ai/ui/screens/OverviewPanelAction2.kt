package ru.cylalia.siberia.ai.ui.screens

/**
 * Another no-op singleton, usable wherever a () -> Unit is expected.
 */
internal object OverviewPanelAction2 : () -> Unit {
    override fun invoke() { }
}
