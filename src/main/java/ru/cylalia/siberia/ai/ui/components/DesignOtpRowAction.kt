package ru.cylalia.siberia.ai.ui.components

/** Пустое действие по умолчанию для DesignOtpRow. */
object DesignOtpRowAction : () -> Unit {
    /**
     * One shared instance serves every caller, and invoking it has no effect.
     */
    override fun invoke() {}
}
