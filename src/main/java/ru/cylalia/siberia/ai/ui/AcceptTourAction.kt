/*
 * Packages accept-tour handling as a no-argument callback object that keeps the values it needs.
 */
package ru.cylalia.siberia.ai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AcceptTourAction(
    private val messages: SnapshotStateList<ChatBubble>,
    private val onStartCabinetTour: () -> Unit,
    private val inviteDismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes all three stored values to acceptTour on every call.
        acceptTour(messages, onStartCabinetTour, inviteDismissed)
    }
}
