/*
 * Runs a step-by-step questionnaire as a chat: each visible step shows an agent line, one input
 * and a "Далее" button, and the previous answer appears as the user's reply. All state lives in
 * remembered Compose holders inside AnketaFlowNativeScreen and is passed by reference to the
 * top-level helpers, which read and write it directly. The draft is first restored from
 * SessionManager and only then is the UI shown; from then on, every step change saves it again.
 * The "agree" checkbox step sends all answers and files in one multipart request, and DOCS_SIGN
 * first sends an SMS code and then signs with it. DONE clears the draft and calls onFinished.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.ByteArrayOutputStream
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.ApiClient
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SignConsentBody
import ru.cylalia.siberia.ai.data.SuggestRequest
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage
import ru.cylalia.siberia.ai.ui.components.ChatRevealAgentMessage
import ru.cylalia.siberia.ai.ui.components.DesignAppTop
import ru.cylalia.siberia.ai.ui.components.DesignChatArea
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignFormLabel
import ru.cylalia.siberia.ai.ui.components.DesignHintBubble
import ru.cylalia.siberia.ai.ui.components.DesignOtpRow
import ru.cylalia.siberia.ai.ui.components.DesignUserBubble
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

// Accessors for the questionnaire's remembered state holders.
internal fun setDraft(draft: MutableState<String>, value: String) { draft.value = value }
/**
 * Steps go through this setter so the step-change effect in the screen picks up the new index and
 * saves the draft.
 */
internal fun setStepIndex(stepIndex: MutableIntState, value: Int) { stepIndex.intValue = value }
internal fun currentStepIndex(stepIndex: MutableIntState) = stepIndex.intValue
internal fun setSmsCode(smsCode: MutableState<List<String>>, value: List<String>) { smsCode.value = value }
internal fun setSignResendLeft(signResendLeft: MutableIntState, value: Int) { signResendLeft.intValue = value }
internal fun setSmsHint(smsHint: MutableState<String>, value: String) { smsHint.value = value }
/**
 * next, the OTP row and the button label all read this flag, which splits DOCS_SIGN into a "send
 * code" phase and an "enter code" phase.
 */
internal fun isSmsSent(smsSent: MutableState<Boolean>) = smsSent.value

/** Снимок-превью системной камерой; true просит фронтальную камеру. */
internal class TakePicturePreviewFacing : ActivityResultContract<Boolean, Bitmap?>() {
    /**
     * Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small preview bitmap in the
     * result, so the photo is never written to storage.
     */
    override fun createIntent(context: Context, input: Boolean) = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        // Camera apps read different extras for the lens; none is guaranteed to be honoured.
        if (input) putExtra("android.intent.extras.CAMERA_FACING", 1)
            .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
    }

    /**
     * Returns null when the user cancels, the result is not RESULT_OK, or the intent has no "data"
     * bitmap; the screen's callback then stores nothing.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Bitmap? =
        intent?.takeIf { resultCode == Activity.RESULT_OK }?.let { IntentCompat.getParcelableExtra(it, "data", Bitmap::class.java) }
}

/** Сохраняет черновик целиком; значения читаются в момент вызова. */
internal fun persistDraft(
    scope: CoroutineScope,
    session: SessionManager,
    kind: String,
    answers: SnapshotStateMap<String, String>,
    stepIndex: MutableIntState,
    segChoice: MutableState<String>,
    agree: MutableState<Boolean>,
    pepConsent: MutableState<Boolean>,
    smsSent: MutableState<Boolean>,
    smsCode: MutableState<List<String>>,
    anketaSubmitted: MutableState<Boolean>,
) {
    // Every value is read here, before launch, so the coroutine saves the state at the moment of
    // the call and not values that change before it runs. toMap copies the snapshot map for the
    // same reason.
    val saved = answers.toMap()
    val index = currentStepIndex(stepIndex)
    val seg = segChoice.value
    val agreed = agree.value
    val pep = pepConsent.value
    val sent = isSmsSent(smsSent)
    val code = smsCode.value
    val submitted = anketaSubmitted.value
    scope.launch { session.saveAnketaDraft(kind, index, saved, seg, agreed, pep, sent, code, submitted) }
}

/** Кнопка шага файла: картинки — выбор «галерея / камера», прочие файлы — сразу системный выбор. */
internal fun openFilePicker(
    filePicker: ManagedActivityResultLauncher<String, Uri?>,
    filePickDialogStep: MutableState<AnketaStepDef?>,
    filePickDialogOpen: MutableState<Boolean>,
    pendingFileKey: MutableState<String?>,
    step: AnketaStepDef,
) {
    if (step.fileMime.startsWith("image/")) {
        filePickDialogStep.value = step
        filePickDialogOpen.value = true
    } else {
        // The GetContent callback receives only a Uri, so the target step's key must be stored
        // before the picker is launched.
        pendingFileKey.value = step.apiKey
        filePicker.launch(step.fileMime)
    }
}

/** Снимок для шага: без разрешения сначала спрашивает его, камера запустится из ответа. */
internal fun launchCamera(
    context: Context,
    takePicturePreview: ManagedActivityResultLauncher<Boolean, Bitmap?>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    cameraPreferFront: MutableState<Boolean>,
    filePickDialogStep: MutableState<AnketaStepDef?>,
    pendingFileKey: MutableState<String?>,
    step: AnketaStepDef,
) {
    // Clearing the dialog step also hides the dialog, because the screen shows it only while this
    // value is non-null.
    filePickDialogStep.value = null
    // The photo callback stores the bitmap under this key, so it must be set before either
    // launcher starts.
    pendingFileKey.value = step.apiKey
    // The profile photo is a selfie, so it asks for the front camera.
    cameraPreferFront.value = step.apiKey == "profilePhoto"
    // Without permission, only the permission request starts here. Its callback launches the
    // camera with cameraPreferFront, which is why the preference is kept in state and not passed
    // directly.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        takePicturePreview.launch(cameraPreferFront.value)
    } else {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

/**
 * "Далее" of every step: checks and stores the answer, sends the anketa on "agree", sends the SMS
 * and then signs on DOCS_SIGN, and on DONE drops the draft and hands on.
 */
internal fun next(
    step: AnketaStepDef?,
    files: SnapshotStateMap<String, Pair<String, ByteArray>>,
    scope: CoroutineScope,
    kind: String,
    onDone: () -> Unit,
    visible: List<AnketaStepDef>,
    error: MutableState<String?>,
    answers: SnapshotStateMap<String, String>,
    segChoice: MutableState<String>,
    draft: MutableState<String>,
    agree: MutableState<Boolean>,
    credentials: AuthCredentials,
    session: SessionManager,
    csrfStore: CsrfStore,
    api: SvoApiService,
    busy: MutableState<Boolean>,
    anketaSubmitted: MutableState<Boolean>,
    stepIndex: MutableIntState,
    pepConsent: MutableState<Boolean>,
    smsSent: MutableState<Boolean>,
    smsCode: MutableState<List<String>>,
    signResendLeft: MutableIntState,
    smsHint: MutableState<String>,
) {
    // The busy check keeps a second tap from starting a second request while one is running. An
    // absent step, for example an index past the visible list, does nothing.
    if (step == null || isBusy(busy)) return
    setError(error, null)
    // Only DOCS_SIGN saves through this directly: sending the code does not change the step, so
    // the step-change effect would not save the draft.
    val persist = { persistDraft(scope, session, kind, answers, stepIndex, segChoice, agree, pepConsent, smsSent, smsCode, anketaSubmitted) }
    // Steps shown by an answer always follow the step that answers, so the index stays valid.
    // The screen saves the draft when the step changes.
    val advance = { setStepIndex(stepIndex, (currentStepIndex(stepIndex) + 1).coerceAtMost(visible.lastIndex)) }
    // Wraps a network action: it sets busy, refreshes the auth token, makes sure a CSRF token
    // exists, and runs the block. Any exception becomes a user message built from the fallback
    // text, and busy is cleared in every case.
    val request = { fallback: String, block: suspend () -> Unit ->
        scope.launch {
            setBusy(busy, true)
            try {
                credentials.updateToken(session.token())
                csrfStore.ensure(api, session, credentials)
                block()
            } catch (e: Exception) {
                setError(error, userMessage(e, fallback))
            } finally {
                setBusy(busy, false)
            }
        }
    }
    // An optional step never blocks "Далее", even when it is also marked required.
    val mustAnswer = step.required && !step.optional
    when (step.type) {
        AnketaFieldType.FILE -> {
            // Only presence in the files map counts; the file's size and type are not checked
            // here.
            if (mustAnswer && step.apiKey !in files) return setError(error, "Загрузите файл: ${step.label}.")
            advance()
        }
        AnketaFieldType.CHECKBOX -> {
            if (!agree.value) return setError(error, "Нужно согласие на обработку персональных данных.")
            // Sent once: a restored draft that was already submitted just moves on.
            if (anketaSubmitted.value) return advance()
            // Sends one multipart form: every stored answer as a text part, this step's key as
            // "true", and each file with a content type guessed from its name. An unknown
            // extension falls back to application/octet-stream.
            request("Не удалось отправить анкету") {
                val parts = answers.map { (k, v) -> ApiClient.formPart(k, v) } + ApiClient.formPart(step.apiKey, "true") +
                    files.map { (k, f) -> ApiClient.filePart(k, f.first, f.second, URLConnection.guessContentTypeFromName(f.first) ?: "application/octet-stream") }
                // The kind "fighter" goes to the membership endpoint; every other kind goes to the
                // help-cabinet endpoint.
                if (kind == "fighter") api.membershipComplete(parts) else api.helpCabinetComplete(parts)
                // The flag is set only after the call succeeds, so a failed send leaves it false
                // and the next tap retries the request.
                anketaSubmitted.value = true
                advance()
            }
        }
        // The first phase needs PEP consent and requests the SMS code. Once smsSent is true, the
        // same button checks the entered code instead.
        AnketaFieldType.DOCS_SIGN -> if (!isSmsSent(smsSent)) {
            if (!pepConsent.value) return setError(error, "Подтвердите согласие на подписание ПЭП.")
            request("Не удалось отправить SMS") {
                val r = api.membershipSignSendCode(SignConsentBody(true))
                smsSent.value = true
                // The 60 starts the resend countdown; the screen's one-second effect counts it
                // down to 0, after which the resend button appears.
                setSignResendLeft(signResendLeft, 60)
                // When the server returns a devPin, the hint shows it. Otherwise it only says that
                // the code was sent.
                setSmsHint(smsHint, if (!r.devPin.isNullOrBlank()) "Тест-код: ${r.devPin}. Введите 6 цифр ниже." else "Код отправлен на ваш номер.")
                persist()
            }
        } else {
            // Empty slots join to nothing, so ["1","2","3","","",""] becomes "123", its length 3
            // fails the check, and no request is sent.
            val code = smsCode.value.joinToString("")
            if (code.length != 6) return setError(error, "Введите 6 цифр кода из SMS.")
            request("Неверный код") {
                api.membershipSignComplete(listOf(ApiClient.formPart("code", code)))
                advance()
            }
        }
        // The draft is cleared before onDone, so returning to the questionnaire later starts from
        // scratch.
        AnketaFieldType.DONE -> scope.launch {
            session.clearAnketaDraft()
            onDone()
        }
        else -> {
            // SELECT and SEGMENT keep their value in segChoice; every other input type edits
            // draft.
            val choice = step.type == AnketaFieldType.SELECT || step.type == AnketaFieldType.SEGMENT
            val value = (if (choice) segChoice.value else draft.value).trim()
            if (value.isEmpty() && mustAnswer) return setError(error, if (choice) "Выберите вариант." else "Заполните поле «${step.label}».")
            // An empty answer removes the key instead of storing "", so a value entered earlier
            // does not stay in the answers or get sent with the form. A value such as "  abc " is
            // stored as "abc".
            if (value.isEmpty()) answers.remove(step.apiKey) else answers[step.apiKey] = value
            advance()
        }
    }
}

@Composable
internal fun SuggestionText(text: String) {
    // Text for each option in the SELECT and address suggestion menus.
    Text(text, color = DesignTokens.navy, fontSize = 14.sp, fontFamily = appFontFamily)
}

/**
 * Shared by the text, select and segment fields, so their corners and borders match.
 */
private val FieldShape = RoundedCornerShape(12.dp)

/**
 * clip comes before background so the fill follows the rounded corners. padding comes last so it
 * sets the inner space inside the border.
 */
private fun Modifier.anketaField() = fillMaxWidth().clip(FieldShape).background(DesignTokens.sand)
    .border(1.dp, DesignTokens.line, FieldShape).padding(horizontal = 14.dp, vertical = 12.dp)

/**
 * Анкета шаг за шагом: реплика агента, поле шага, «Далее». Черновик (ответы, шаг, файлы, SMS)
 * восстанавливается при входе и сохраняется при каждом переходе.
 */
@Composable
fun AnketaFlowNativeScreen(
    kind: String,
    api: SvoApiService,
    session: SessionManager,
    credentials: AuthCredentials,
    csrfStore: CsrfStore,
    onBack: () -> Unit,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The answers are keyed by each step's apiKey, and visibleSteps reads them to decide which
    // steps are shown.
    val answers = remember { mutableStateMapOf<String, String>() }
    // Each entry maps an apiKey to its display file name and raw bytes. The map is saved
    // separately from the draft, through saveAnketaDraftFile.
    val files = remember { mutableStateMapOf<String, Pair<String, ByteArray>>() }
    val stepIndex = remember { mutableIntStateOf(0) }
    val draft = remember { mutableStateOf("") }
    val segChoice = remember { mutableStateOf("") }
    val agree = remember { mutableStateOf(false) }
    val pepConsent = remember { mutableStateOf(false) }
    val smsSent = remember { mutableStateOf(false) }
    // One string per OTP digit. A restored empty list is replaced by six blanks, so the OTP row
    // always gets six slots.
    val smsCode = remember { mutableStateOf(List(6) { "" }) }
    val signResendLeft = remember { mutableIntStateOf(0) }
    val smsHint = remember { mutableStateOf("") }
    val anketaSubmitted = remember { mutableStateOf(false) }
    // Disables the main button and makes next ignore taps while a request runs.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Stays false until the draft restore finishes. Until then, the form is not drawn and the
    // step-setup effect does nothing, so it cannot overwrite the restored values.
    val loaded = remember { mutableStateOf(false) }
    // Set by a restored draft so its segment choice survives the first step setup.
    val keepSeg = remember { mutableStateOf(false) }
    // The launcher callbacks only receive a Uri or a Bitmap, so this records which step's apiKey
    // the result belongs to.
    val pendingFileKey = remember { mutableStateOf<String?>(null) }
    val filePickDialogStep = remember { mutableStateOf<AnketaStepDef?>(null) }
    val filePickDialogOpen = remember { mutableStateOf(false) }
    val cameraPreferFront = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    val suggestOpen = remember { mutableStateOf(false) }
    // Starts true so that an address already filled in from a stored answer does not call the
    // suggestion service until the user types.
    val suppressUntilEdit = remember { mutableStateOf(true) }
    // One FocusRequester per OTP digit, given to DesignOtpRow.
    val otpFocus = remember { List(6) { FocusRequester() } }

    // Read from the snapshot map, so a changed answer recomposes with the new set of steps.
    val visible = AnketaSteps.visibleSteps(kind, answers)
    // Null when the stored index is past the visible steps, for example after a restore; the form
    // then shows only the top bar.
    val step = visible.getOrNull(currentStepIndex(stepIndex))

    // Updates the map the UI reads and saves the bytes, so a chosen file survives leaving the
    // screen.
    fun keepFile(key: String, name: String, bytes: ByteArray) {
        files[key] = name to bytes
        scope.launch { session.saveAnketaDraftFile(kind, key, name, bytes) }
    }
    // Returns early when the picker is cancelled or no step is waiting for a file.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val key = pendingFileKey.value
        if (uri == null || key == null) return@rememberLauncherForActivityResult
        try {
            // Reads the whole file into memory. A null stream throws at "!!" and, like any read
            // error, shows "Не удалось прочитать файл.".
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // The name comes from DISPLAY_NAME. If the query fails or returns no row, the Uri's
            // last path segment is used, then "file".
            val name = runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment ?: "file"
            keepFile(key, name, bytes)
        } catch (e: Exception) {
            setError(error, "Не удалось прочитать файл.")
        }
    }
    // The bitmap is saved as JPEG at quality 90 under the name "photo.jpg". That extension gives
    // image/jpeg when next guesses the content type at send time.
    val takePicturePreview = rememberLauncherForActivityResult(TakePicturePreviewFacing()) { bmp ->
        val key = pendingFileKey.value
        if (bmp != null && key != null) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
            keepFile(key, "photo.jpg", out.toByteArray())
        }
    }
    // If granted, this launches the camera with the lens preference stored before the request; if
    // denied, it only shows an error.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePicturePreview.launch(cameraPreferFront.value) else setError(error, "Нет доступа к камере.")
    }

    // Keyed on kind, so the restore runs once per questionnaire kind. Files load even when there
    // is no text draft, and loaded becomes true only after both.
    LaunchedEffect(kind) {
        session.loadAnketaDraft(kind)?.let { d ->
            answers.putAll(d.answers)
            setStepIndex(stepIndex, d.stepIndex)
            segChoice.value = d.segChoice
            // Tells the step-setup effect to keep the restored segChoice on its first run instead
            // of replacing it with the stored answer or default.
            keepSeg.value = true
            agree.value = d.agree
            pepConsent.value = d.pepConsent
            smsSent.value = d.smsSent
            setSmsCode(smsCode, d.smsCode.ifEmpty { List(6) { "" } })
            anketaSubmitted.value = d.anketaSubmitted
        }
        files.putAll(session.loadAnketaDraftFiles(kind))
        loaded.value = true
    }
    // Each new step starts from its stored answer, else its default or preselected option.
    LaunchedEffect(loaded.value, step?.id) {
        val s = step ?: return@LaunchedEffect
        if (!loaded.value) return@LaunchedEffect
        setError(error, null)
        // The text input starts from the step's stored answer, or from its defaultValue when it
        // has none.
        setDraft(draft, answers[s.apiKey] ?: s.defaultValue)
        // keepSeg is used only once. Every later step picks its stored answer or the first option
        // marked pressed, or "" when neither exists.
        if (keepSeg.value) keepSeg.value = false
        else segChoice.value = answers[s.apiKey] ?: s.options.firstOrNull { it.pressed }?.value.orEmpty()
        // Closes the suggestion menu and blocks new requests until the user types in the new step.
        suppressUntilEdit.value = true
        suggestOpen.value = false
        // Saving here means every step change, forward or back, writes the new index to the draft.
        persistDraft(scope, session, kind, answers, stepIndex, segChoice, agree, pepConsent, smsSent, smsCode, anketaSubmitted)
    }
    // Address suggestions follow the typed text after a short pause.
    LaunchedEffect(draft.value, step?.id) {
        val q = draft.value.trim()
        // Runs only for steps whose id starts with "address", after the user has typed, and once
        // the trimmed text has at least 3 characters.
        if (step?.id?.startsWith("address") != true || suppressUntilEdit.value || q.length < 3) return@LaunchedEffect
        delay(300)
        try {
            // Entries with a null value are dropped. The menu opens only when at least one
            // suggestion remains.
            suggestions.value = api.suggest(SuggestRequest(q)).suggestions.mapNotNull { it.value }
            suggestOpen.value = suggestions.value.isNotEmpty()
        } catch (_: Exception) {
        }
    }
    // Each decrement changes the key and restarts the effect, so the counter ticks once a second
    // from 60 down to 0 and then stops.
    LaunchedEffect(signResendLeft.intValue) {
        if (signResendLeft.intValue > 0) {
            delay(1000)
            signResendLeft.intValue -= 1
        }
    }

    Column(
        Modifier.fillMaxSize().background(DesignTokens.sand).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        DesignAppTop(AnketaSteps.subtitle(kind), onBack)
        // Until the draft is restored and a step exists, only the top bar is drawn.
        if (!loaded.value || step == null) return@Column
        DesignChatArea {
            // The previous answer stands as the user's reply above the agent's next line.
            visible.getOrNull(currentStepIndex(stepIndex) - 1)?.let { p ->
                (files[p.apiKey]?.first ?: answers[p.apiKey]?.let { a -> p.options.firstOrNull { it.value == a }?.label ?: a })
                    ?.let { DesignUserBubble(it) }
            }
            // replayKey is the step id, so the agent line plays again on each new step.
            ChatRevealAgentMessage(index = 0, text = step.agent, replayKey = step.id)
            DesignFormCard {
                // The checkbox step has no label, because its consent text serves as the label.
                // DONE shows statusAfterSign instead of the step label.
                if (step.type != AnketaFieldType.CHECKBOX) DesignFormLabel(if (step.type == AnketaFieldType.DONE) step.statusAfterSign else step.label)
                when (step.type) {
                    AnketaFieldType.TEXT, AnketaFieldType.TEXTAREA, AnketaFieldType.DATE -> Box {
                        // Address steps get their own change handler and the suggestion menu;
                        // other text, textarea and date steps use DraftTextChanged.
                        val address = step.id.startsWith("address")
                        BasicTextField(
                            value = draft.value,
                            // Typing in the address field lets suggestions come again.
                            onValueChange = if (address) { v -> suppressUntilEdit.value = false; setDraft(draft, v) } else DraftTextChanged(draft),
                            modifier = Modifier.anketaField(),
                            textStyle = TextStyle(color = DesignTokens.text, fontSize = 15.sp, fontFamily = appFontFamily),
                            singleLine = step.type != AnketaFieldType.TEXTAREA,
                            minLines = if (step.type == AnketaFieldType.TEXTAREA) 3 else 1,
                            // The part classes are called, not passed: the Compose compiler gives a class no composable
                            // function-type bridge, so passed as a slot it would fail at run time.
                            decorationBox = { TextFieldDecoration(draft.value, if (step.type == AnketaFieldType.DATE && step.placeholder.isBlank()) step.copy(placeholder = "ДД.ММ.ГГГГ") else step)(it) },
                        )
                        // The popup is not focusable, so the text field keeps focus and the
                        // keyboard while suggestions are shown.
                        if (address) DropdownMenu(
                            expanded = suggestOpen.value,
                            onDismissRequest = { suggestOpen.value = false },
                            properties = PopupProperties(focusable = false),
                            content = { SuggestionMenuContent(suggestions, suppressUntilEdit, suggestOpen, DraftTextChanged(draft))(this) },
                        )
                    }
                    // The open flag is remembered per step id, so a menu left open does not carry
                    // over to the next SELECT step.
                    AnketaFieldType.SELECT -> Box {
                        val open = remember(step.id) { mutableStateOf(false) }
                        Text(
                            step.options.firstOrNull { it.value == segChoice.value }?.label ?: "Выберите...",
                            Modifier.anketaField().clickable { open.value = true },
                            color = DesignTokens.text, fontSize = 15.sp, fontFamily = appFontFamily,
                        )
                        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                            step.options.forEach { o ->
                                DropdownMenuItem(text = { SuggestionText(o.label) }, onClick = { open.value = false; SegChoiceChanged(segChoice)(o.value) })
                            }
                        }
                    }
                    // Every option gets equal weight, and the selected one is filled navy with
                    // white text.
                    AnketaFieldType.SEGMENT -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        step.options.forEach { o ->
                            val on = segChoice.value == o.value
                            Text(
                                o.label,
                                Modifier.weight(1f).clip(FieldShape).background(if (on) DesignTokens.navy else DesignTokens.sand)
                                    .border(1.dp, if (on) DesignTokens.navy else DesignTokens.line, FieldShape)
                                    .clickable { SegChoiceChanged(segChoice)(o.value) }.padding(vertical = 12.dp),
                                color = if (on) Color.White else DesignTokens.navy,
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = appFontFamily,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // The link label inside the consent text is underlined. If the label is not
                    // found, the index is -1 and the text is left plain.
                    AnketaFieldType.CHECKBOX -> ConsentRow(agree.value, AgreeChanged(agree)) {
                        val at = AnketaSteps.PRIVACY_CONSENT_TEXT.indexOf(AnketaSteps.PRIVACY_LINK_LABEL)
                        buildAnnotatedString {
                            append(AnketaSteps.PRIVACY_CONSENT_TEXT)
                            if (at >= 0) addStyle(SpanStyle(textDecoration = TextDecoration.Underline), at, at + AnketaSteps.PRIVACY_LINK_LABEL.length)
                        }
                    }
                    // Shows the chosen file name. The button label changes to "Заменить файл" once
                    // a file is stored for this step.
                    AnketaFieldType.FILE -> {
                        Text(files[step.apiKey]?.let { "Файл: ${it.first}" } ?: "Файл не выбран", color = DesignTokens.muted, fontSize = 13.sp, fontFamily = appFontFamily)
                        TextButton(OpenFilePickerAction(step, filePicker, filePickDialogStep, filePickDialogOpen, pendingFileKey)) {
                            Text(if (step.apiKey in files) "Заменить файл" else "Выбрать файл", color = DesignTokens.navy, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // The consent row is always shown. The OTP input, the hint and the resend
                    // control appear only after the code has been sent.
                    AnketaFieldType.DOCS_SIGN -> {
                        ConsentRow(
                            pepConsent.value,
                            PepConsentChanged(pepConsent, scope, session, kind, answers, stepIndex, segChoice, agree, smsSent, smsCode, anketaSubmitted),
                        ) { buildAnnotatedString { append("Подтверждаю, что номер мой, и согласен(на) подписать документы простой электронной подписью (ПЭП) кодом из SMS.") } }
                        if (isSmsSent(smsSent)) {
                            if (smsHint.value.isNotBlank()) DesignHintBubble(smsHint.value)
                            DesignOtpRow(
                                digits = smsCode.value,
                                onChange = SmsCodeChanged(smsCode, scope, session, kind, answers, stepIndex, segChoice, agree, pepConsent, smsSent, anketaSubmitted),
                                focusRequesters = otpFocus,
                            )
                            // While the countdown runs, only the seconds left are shown; at 0 the
                            // resend button appears.
                            if (signResendLeft.intValue > 0) {
                                Text("Повторная отправка через ${signResendLeft.intValue} с", color = DesignTokens.muted, fontSize = 13.sp, fontFamily = appFontFamily)
                            } else {
                                TextButton(
                                    SendSmsCodeAction(scope, busy, credentials, session, csrfStore, api, error, signResendLeft, smsHint),
                                    content = ScreenLambdas.AnketaFlow.resendCodeLabel,
                                )
                            }
                        }
                    }
                    AnketaFieldType.DONE -> Text(step.doneBody, color = DesignTokens.text, fontSize = 14.sp, lineHeight = 20.sp, fontFamily = appFontFamily)
                }
                // Shows the last validation or request error, which step setup and each tap of
                // "Далее" clear.
                error.value?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 13.sp, fontFamily = appFontFamily) }
                // Disabled while busy. On DONE the label depends on kind; on other steps it
                // depends on the step, the busy flag and whether the SMS has been sent.
                Button(
                    onClick = NextStepAction(
                        step, files, scope, kind, onFinished, visible, error, answers, segChoice, draft, agree, credentials,
                        session, csrfStore, api, busy, anketaSubmitted, stepIndex, pepConsent, smsSent, smsCode, signResendLeft, smsHint,
                    ),
                    enabled = !isBusy(busy),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DesignTokens.gold, contentColor = DesignTokens.navyDeep),
                    content = { if (step.type == AnketaFieldType.DONE) KindButtonLabel(kind)(this) else submitButtonText(step, busy, smsSent)(this) },
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Once sent, earlier answers can no longer change, so there is no way back.
                    if (currentStepIndex(stepIndex) > 0 && !anketaSubmitted.value) {
                        // Going back only lowers the index. The step-setup effect then reloads the
                        // field from the stored answer and saves the draft.
                        IconButton(
                            { setStepIndex(stepIndex, currentStepIndex(stepIndex) - 1) },
                            content = ScreenLambdas.AnketaFlow.backIcon,
                        )
                    }
                    // Only optional steps offer skip, which is handled by ClearAnswerAction.
                    if (step.optional) {
                        TextButton(
                            ClearAnswerAction(answers, step, visible, draft, stepIndex),
                            content = ScreenLambdas.AnketaFlow.skipLabel,
                        )
                    }
                }
            }
        }
    }

    // The dialog needs both the open flag and a step. launchCamera clears the step, which also
    // hides the dialog.
    val pickStep = filePickDialogStep.value
    if (filePickDialogOpen.value && pickStep != null) {
        // "Gallery" is the confirm button and "camera" the dismiss button; the camera label
        // depends on whether the step is the profile photo.
        AlertDialog(
            onDismissRequest = { filePickDialogOpen.value = false },
            title = { Text(pickStep.label, fontFamily = appFontFamily) },
            confirmButton = {
                TextButton(FilePickAction(pickStep, filePicker, filePickDialogOpen, pendingFileKey), content = ScreenLambdas.AnketaFlow.galleryLabel)
            },
            dismissButton = {
                TextButton(
                    CameraCaptureAction(pickStep, filePickDialogOpen, context, takePicturePreview, cameraPermission, cameraPreferFront, filePickDialogStep, pendingFileKey),
                    content = { CameraButtonLabel(pickStep.apiKey == "profilePhoto")(this) },
                )
            },
        )
    }
}

/** Строка согласия: весь ряд переключает галочку. */
@Composable
private fun ConsentRow(checked: Boolean, onChange: (Boolean) -> Unit, text: () -> AnnotatedString) {
    // The whole row is toggleable with the checkbox role, so a tap anywhere on it, text included,
    // flips the value.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.Top,
    ) {
        // onCheckedChange is null so the checkbox takes no clicks of its own; taps go to the row
        // and toggle only once.
        Checkbox(checked, null, colors = CheckboxDefaults.colors(checkedColor = DesignTokens.gold, checkmarkColor = DesignTokens.navyDeep))
        Text(text(), Modifier.padding(start = 8.dp, top = 2.dp), color = DesignTokens.text, fontSize = 13.sp, lineHeight = 18.sp, fontFamily = appFontFamily)
    }
}
