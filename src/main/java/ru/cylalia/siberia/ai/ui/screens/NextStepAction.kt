/*
 * Wraps the questionnaire's "next" handling as a plain no-argument callback. All constructor
 * values are captured once. Each time the callback runs, they are forwarded unchanged to the
 * package-level next function. So the state holders and snapshot maps that next reads and writes
 * are exactly the ones the screen passed in. No work happens here beyond that hand-off.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService

/**
 * step may be null and is passed on as is, so next decides how to handle a missing step. Every
 * holder here is the caller's own reference rather than a copy.
 */
internal class NextStepAction(
    private val step: AnketaStepDef?,
    private val files: SnapshotStateMap<String, Pair<String, ByteArray>>,
    private val scope: CoroutineScope,
    private val kind: String,
    private val onDone: () -> Unit,
    private val visible: List<AnketaStepDef>,
    private val error: MutableState<String?>,
    private val answers: SnapshotStateMap<String, String>,
    private val segChoice: MutableState<String>,
    private val draft: MutableState<String>,
    private val agree: MutableState<Boolean>,
    private val credentials: AuthCredentials,
    private val session: SessionManager,
    private val csrfStore: CsrfStore,
    private val api: SvoApiService,
    private val busy: MutableState<Boolean>,
    private val anketaSubmitted: MutableState<Boolean>,
    private val stepIndex: MutableIntState,
    private val pepConsent: MutableState<Boolean>,
    private val smsSent: MutableState<Boolean>,
    private val smsCode: MutableState<List<String>>,
    private val signResendLeft: MutableIntState,
    private val smsHint: MutableState<String>,
) : () -> Unit {
    /**
     * The argument order must match next's parameter list. Several holders share a type, such as
     * the Boolean states, so a wrong order would swap them without a compile error.
     */
    override fun invoke() = next(
        step,
        files,
        scope,
        kind,
        onDone,
        visible,
        error,
        answers,
        segChoice,
        draft,
        agree,
        credentials,
        session,
        csrfStore,
        api,
        busy,
        anketaSubmitted,
        stepIndex,
        pepConsent,
        smsSent,
        smsCode,
        signResendLeft,
        smsHint,
    )
}
