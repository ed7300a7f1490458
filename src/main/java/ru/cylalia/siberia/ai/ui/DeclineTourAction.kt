/*
 * Packages decline-tour handling as a no-argument callback object that keeps the values it needs.
 */
package ru.cylalia.siberia.ai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DeclineTourAction(
    private val messages: SnapshotStateList<ChatBubble>,
    private val onDeclineCabinetTour: () -> Unit,
    private val inviteDismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes all three stored values to declineTour on every call.
        declineTour(messages, onDeclineCabinetTour, inviteDismissed)
    }
}
