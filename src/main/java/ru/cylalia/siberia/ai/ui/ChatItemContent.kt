/*
 * Draws one chat row chosen by index and gives it accept and decline tour callbacks that share one
 * message list and dismissal flag.
 */
package ru.cylalia.siberia.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ChatItemContent(
    private val items: List<ChatBubble>,
    private val onStartCabinetTour: () -> Unit,
    private val onDeclineCabinetTour: () -> Unit,
    private val messages: SnapshotStateList<ChatBubble>,
    private val inviteDismissed: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads items directly, so index must lie within items' bounds.
        val bubble = items[index]
        ChatRow(
            bubble = bubble,
            onAcceptTour = remember(onStartCabinetTour) {
                AcceptTourAction(messages, onStartCabinetTour, inviteDismissed)
            },
            onDeclineTour = remember(onDeclineCabinetTour) {
                DeclineTourAction(messages, onDeclineCabinetTour, inviteDismissed)
            },
        )
    }
}
