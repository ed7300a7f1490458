package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer when the effect is disposed, so lifecycle events stop arriving.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
