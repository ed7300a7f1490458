/*
 * Handles each edit of the SMS code entry. It first stores the new list of digit strings, then
 * hands the whole questionnaire state to persistDraft, so the saved draft follows every keystroke.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.SessionManager

internal class SmsCodeChanged(
    private val smsCode: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val session: SessionManager,
    private val kind: String,
    private val answers: SnapshotStateMap<String, String>,
    private val stepIndex: MutableIntState,
    private val segChoice: MutableState<String>,
    private val agree: MutableState<Boolean>,
    private val pepConsent: MutableState<Boolean>,
    private val smsSent: MutableState<Boolean>,
    private val anketaSubmitted: MutableState<Boolean>,
) : (List<String>) -> Unit {
    /**
     * The code is written before persistDraft is called, and persistDraft receives the smsCode
     * holder itself, so reading it there yields the value just set.
     */
    override fun invoke(it: List<String>) {
        setSmsCode(smsCode, it)
        persistDraft(
            scope,
            session,
            kind,
            answers,
            stepIndex,
            segChoice,
            agree,
            pepConsent,
            smsSent,
            smsCode,
            anketaSubmitted,
        )
    }
}
