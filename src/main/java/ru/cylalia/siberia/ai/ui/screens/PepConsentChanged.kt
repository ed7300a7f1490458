/*
 * Checkbox handler that stores the new consent flag and then saves the draft through persistDraft.
 * Apart from pepConsent, every field is read only to be passed as an argument to that one call.
 * The class bundles the screen's shared states so the save can be triggered from a plain Boolean
 * callback.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.SessionManager

internal class PepConsentChanged(
    private val pepConsent: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val session: SessionManager,
    private val kind: String,
    private val answers: SnapshotStateMap<String, String>,
    private val stepIndex: MutableIntState,
    private val segChoice: MutableState<String>,
    private val agree: MutableState<Boolean>,
    private val smsSent: MutableState<Boolean>,
    private val smsCode: MutableState<List<String>>,
    private val anketaSubmitted: MutableState<Boolean>
): (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The value is written first, so persistDraft receives a pepConsent that already holds
        // checked.
        pepConsent.value = checked
        persistDraft(
            scope = scope,
            session = session,
            kind = kind,
            answers = answers,
            stepIndex = stepIndex,
            segChoice = segChoice,
            agree = agree,
            pepConsent = pepConsent,
            smsSent = smsSent,
            smsCode = smsCode,
            anketaSubmitted = anketaSubmitted,
        )
    }
}
