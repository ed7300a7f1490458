/*
 * Suspends for 800 ms and then clears the refresh lock, so it must be called from a coroutine.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class PostScrollRefreshUnlock(
    private val refreshLocked: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        delay(800)
        refreshLocked.value = false
    }
}
