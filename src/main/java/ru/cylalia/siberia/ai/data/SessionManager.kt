/*
 * Persists the login session, a few one-time UI flags, and resumable drafts of an auth flow and an
 * anketa form, all in the Preferences DataStore returned by context.getDataStore(). Every value is
 * stored as a string. Booleans are "1", "0" or absent, integers are decimal text, lists are joined
 * with "|", and the anketa answers are a JSON object. Drafts are tagged with a kind and load only
 * when the caller asks for that same kind. Anketa attachments are kept as files under
 * filesDir/anketa_draft_files/<sanitized kind>, outside the DataStore.
 */
package ru.cylalia.siberia.ai.data

import android.content.Context
import ru.cylalia.siberia.ai.data.PrefKeys as PreferencesKeys
import androidx.datastore.preferences.core.edit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no in-memory copy of any value; each getter reads the store's current snapshot, so writes
 * from other instances are visible on the next call.
 */
class SessionManager(private val context: Context) {
    private val tokenKey = PreferencesKeys.stringKey("token")
    private val phoneKey = PreferencesKeys.stringKey("phone")
    private val userTypeKey = PreferencesKeys.stringKey("user_type")
    private val cabinetKindKey = PreferencesKeys.stringKey("cabinet_kind")
    private val onboardingKey = PreferencesKeys.stringKey("onboarding_done")
    private val cabinetTourKey = PreferencesKeys.stringKey("cabinet_tour_done")
    private val csrfKey = PreferencesKeys.stringKey("csrf")

    /**
     * These flows emit again on every store change; the two done-flags read true only for the
     * exact string "1", so a missing key reads false.
     */
    val tokenFlow: Flow<String?> = context.getDataStore().data.map { it[tokenKey] }
    val onboardingDoneFlow: Flow<Boolean> = context.getDataStore().data.map { it[onboardingKey] == "1" }
    val cabinetTourDoneFlow: Flow<Boolean> = context.getDataStore().data.map { it[cabinetTourKey] == "1" }

    /**
     * One-shot read: first() takes the current snapshot and stops collecting.
     */
    suspend fun isCabinetTourDone(): Boolean = context.getDataStore().data.first()[cabinetTourKey] == "1"

    suspend fun markCabinetTourDone() {
        context.getDataStore().edit { it[cabinetTourKey] = "1" }
    }

    /**
     * Removing the key rather than writing "0" is enough, because readers compare against "1".
     */
    suspend fun clearCabinetTourDone() {
        context.getDataStore().edit { it.remove(cabinetTourKey) }
    }

    suspend fun token(): String? = context.getDataStore().data.first()[tokenKey]

    suspend fun phone(): String? = context.getDataStore().data.first()[phoneKey]

    suspend fun userType(): String? = context.getDataStore().data.first()[userTypeKey]

    suspend fun cabinetKind(): String? = context.getDataStore().data.first()[cabinetKindKey]

    suspend fun csrf(): String? = context.getDataStore().data.first()[csrfKey]

    suspend fun setCsrf(value: String) {
        context.getDataStore().edit { it[csrfKey] = value }
    }

    suspend fun markOnboardingDone() {
        context.getDataStore().edit { it[onboardingKey] = "1" }
    }

    /**
     * The token is always overwritten, but a null or blank phone, user type or cabinet kind leaves
     * the previously stored value in place rather than erasing it.
     */
    suspend fun saveSession(token: String, phone: String?, userType: String?, cabinetKind: String?) {
        context.getDataStore().edit {
            it[tokenKey] = token
            if (!phone.isNullOrBlank()) it[phoneKey] = phone
            if (!userType.isNullOrBlank()) it[userTypeKey] = userType
            if (!cabinetKind.isNullOrBlank()) it[cabinetKindKey] = cabinetKind
        }
    }

    /**
     * Drops only the token and CSRF value; phone, user type and cabinet kind survive, unlike
     * clearAll. Neither method touches the done-flags or the drafts.
     */
    suspend fun clear() {
        context.getDataStore().edit {
            it.remove(tokenKey)
            it.remove(csrfKey)
        }
    }

    private val authDraftKindKey = PreferencesKeys.stringKey("auth_draft_kind")
    private val authDraftStepKey = PreferencesKeys.stringKey("auth_draft_step")
    private val authDraftPhoneLocalKey = PreferencesKeys.stringKey("auth_draft_phone_local")
    private val authDraftPhoneE164Key = PreferencesKeys.stringKey("auth_draft_phone_e164")
    private val authDraftSmsKey = PreferencesKeys.stringKey("auth_draft_sms")
    private val authDraftPinKey = PreferencesKeys.stringKey("auth_draft_pin")
    private val authDraftHintKey = PreferencesKeys.stringKey("auth_draft_hint")

    suspend fun clearAll() {
        context.getDataStore().edit {
            it.remove(tokenKey)
            it.remove(phoneKey)
            it.remove(userTypeKey)
            it.remove(cabinetKindKey)
            it.remove(csrfKey)
        }
    }

    suspend fun saveAuthDraft(
        kind: String,
        step: Int,
        phoneLocal: String,
        phoneE164: String,
        sms: List<String>,
        pin: String,
        hint: String,
    ) {
        // A list packs as, e.g., ["1","2","",""] -> "1|2||". An element containing "|" would come
        // back split into more elements. A list of one empty string also packs to "" and loads
        // back as an empty list.
        val smsPacked = sms.joinToString("|")
        context.getDataStore().edit {
            it[authDraftKindKey] = kind
            it[authDraftStepKey] = step.toString()
            it[authDraftPhoneLocalKey] = phoneLocal
            it[authDraftPhoneE164Key] = phoneE164
            it[authDraftSmsKey] = smsPacked
            it[authDraftPinKey] = pin
            it[authDraftHintKey] = hint
        }
    }

    /**
     * Returns null when no draft exists, the stored kind differs, or the step is missing or not an
     * integer. Any other missing field loads as an empty string.
     */
    suspend fun loadAuthDraft(kind: String): AuthDraft? {
        val p = context.getDataStore().data.first()
        val k = p[authDraftKindKey] ?: return null
        if (k != kind) return null
        val step = p[authDraftStepKey]?.toIntOrNull() ?: return null
        val phoneLocal = p[authDraftPhoneLocalKey].orEmpty()
        val phoneE164 = p[authDraftPhoneE164Key].orEmpty()
        val smsRaw = p[authDraftSmsKey].orEmpty()
        // Kotlin's split keeps trailing empty parts, so "1|2||" restores ["1","2","",""] and
        // unfilled SMS cells keep their positions; only a blank string maps to an empty list.
        val sms = if (smsRaw.isBlank()) emptyList() else smsRaw.split("|")
        val pin = p[authDraftPinKey].orEmpty()
        val hint = p[authDraftHintKey].orEmpty()
        return AuthDraft(
            kind = k,
            step = step,
            phoneLocal = phoneLocal,
            phoneE164 = phoneE164,
            sms = sms,
            pin = pin,
            hint = hint,
        )
    }

    /**
     * Removing the kind key alone would already make loadAuthDraft return null; the other keys are
     * removed so no stale values remain.
     */
    suspend fun clearAuthDraft() {
        context.getDataStore().edit {
            it.remove(authDraftKindKey)
            it.remove(authDraftStepKey)
            it.remove(authDraftPhoneLocalKey)
            it.remove(authDraftPhoneE164Key)
            it.remove(authDraftSmsKey)
            it.remove(authDraftPinKey)
            it.remove(authDraftHintKey)
        }
    }

    // --- Анкета: черновик состояния заполнения ---

    private val anketaDraftKindKey = PreferencesKeys.stringKey("anketa_draft_kind")
    private val anketaDraftStepIndexKey = PreferencesKeys.stringKey("anketa_draft_step_index")
    private val anketaDraftAnswersJsonKey = PreferencesKeys.stringKey("anketa_draft_answers_json")
    private val anketaDraftSegChoiceKey = PreferencesKeys.stringKey("anketa_draft_seg_choice")
    private val anketaDraftAgreeKey = PreferencesKeys.stringKey("anketa_draft_agree")
    private val anketaDraftPepConsentKey = PreferencesKeys.stringKey("anketa_draft_pep_consent")
    private val anketaDraftSmsSentKey = PreferencesKeys.stringKey("anketa_draft_sms_sent")
    private val anketaDraftSmsCodeKey = PreferencesKeys.stringKey("anketa_draft_sms_code")
    private val anketaDraftSubmittedKey = PreferencesKeys.stringKey("anketa_draft_submitted")

    suspend fun saveAnketaDraft(
        kind: String,
        stepIndex: Int,
        answers: Map<String, String>,
        segChoice: String,
        agree: Boolean,
        pepConsent: Boolean,
        smsSent: Boolean,
        smsCode: List<String>,
        anketaSubmitted: Boolean = false,
    ) {
        // Each answer becomes a JSON string property, so keys need no escaping of their own.
        val answersJson = JSONObject().apply {
            answers.forEach { (k, v) -> put(k, v) }
        }.toString()
        val smsCodePacked = smsCode.joinToString("|")
        context.getDataStore().edit {
            it[anketaDraftKindKey] = kind
            it[anketaDraftStepIndexKey] = stepIndex.toString()
            it[anketaDraftAnswersJsonKey] = answersJson
            it[anketaDraftSegChoiceKey] = segChoice
            it[anketaDraftAgreeKey] = if (agree) "1" else "0"
            it[anketaDraftPepConsentKey] = if (pepConsent) "1" else "0"
            it[anketaDraftSmsSentKey] = if (smsSent) "1" else "0"
            it[anketaDraftSmsCodeKey] = smsCodePacked
            it[anketaDraftSubmittedKey] = if (anketaSubmitted) "1" else "0"
        }
    }

    /**
     * Returns null for a missing or mismatched kind, an unparsable step index, or absent answers
     * JSON. Answers JSON that is present but unparsable still yields a draft, with empty answers.
     */
    suspend fun loadAnketaDraft(kind: String): AnketaDraft? {
        val p = context.getDataStore().data.first()
        val k = p[anketaDraftKindKey] ?: return null
        if (k != kind) return null
        val stepIndex = p[anketaDraftStepIndexKey]?.toIntOrNull() ?: return null
        val answersJson = p[anketaDraftAnswersJsonKey] ?: return null
        val answers = try {
            val obj = JSONObject(answersJson)
            // The linked map keeps the order in which keys() yields the JSON properties.
            val map = linkedMapOf<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString turns any non-string JSON value into its string form and a missing key
                // into "".
                map[key] = obj.optString(key, "")
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
        return AnketaDraft(
            kind = k,
            stepIndex = stepIndex,
            answers = answers,
            segChoice = p[anketaDraftSegChoiceKey].orEmpty(),
            agree = p[anketaDraftAgreeKey] == "1",
            pepConsent = p[anketaDraftPepConsentKey] == "1",
            smsSent = p[anketaDraftSmsSentKey] == "1",
            smsCode = p[anketaDraftSmsCodeKey]?.takeIf { it.isNotBlank() }?.split("|") ?: emptyList(),
            anketaSubmitted = p[anketaDraftSubmittedKey] == "1",
        )
    }

    suspend fun clearAnketaDraft() {
        context.getDataStore().edit {
            it.remove(anketaDraftKindKey)
            it.remove(anketaDraftStepIndexKey)
            it.remove(anketaDraftAnswersJsonKey)
            it.remove(anketaDraftSegChoiceKey)
            it.remove(anketaDraftAgreeKey)
            it.remove(anketaDraftPepConsentKey)
            it.remove(anketaDraftSmsSentKey)
            it.remove(anketaDraftSmsCodeKey)
            it.remove(anketaDraftSubmittedKey)
        }
        // Deletes the parent folder, so the saved attachments of every kind are removed, not only
        // those of one kind. Exceptions are swallowed so the preference clear above stands even if
        // file deletion fails.
        try {
            File(context.filesDir, "anketa_draft_files").deleteRecursively()
        } catch (_: Exception) {
        }
    }

    // --- Анкета: черновик вложений ---

    private fun kindSafe(kind: String) = kind.replace(Regex("[^a-zA-Z0-9_-]"), "_")

    /** Сохраняет байты вложения черновика вместе с именем файла и исходным apiKey. */
    suspend fun saveAnketaDraftFile(kind: String, apiKey: String, fileName: String, bytes: ByteArray) {
        // kindSafe replaces every character outside [a-zA-Z0-9_-] with "_", e.g. "a.b c" ->
        // "a_b_c". Distinct keys such as "a.b" and "a_b" therefore share one stem, and the later
        // save overwrites the earlier one's files.
        withContext(Dispatchers.IO) {
            // One attachment is three sibling files with one stem: .bin holds the bytes, .name the
            // display name and .key the unsanitized apiKey.
            val dir = File(context.filesDir, "anketa_draft_files/${kindSafe(kind)}").apply { mkdirs() }
            val keyFile = kindSafe(apiKey)
            File(dir, "$keyFile.bin").writeBytes(bytes)
            File(dir, "$keyFile.name").writeText(fileName)
            // Исходный apiKey: имя файла проходит через kindSafe и может отличаться от ключа.
            File(dir, "$keyFile.key").writeText(apiKey)
        }
    }

    /** Читает все сохранённые вложения черновика: (apiKey -> (имя, байты)). */
    suspend fun loadAnketaDraftFiles(kind: String): Map<String, Pair<String, ByteArray>> =
        withContext(Dispatchers.IO) {
            // Reads the same kind folder that saveAnketaDraftFile writes; an absent folder means
            // no attachments and an empty map.
            val dir = File(context.filesDir, "anketa_draft_files/${kindSafe(kind)}")
            if (!dir.isDirectory) return@withContext emptyMap()
            val out = linkedMapOf<String, Pair<String, ByteArray>>()
            // listFiles returns null if the folder cannot be listed, which also gives an empty
            // map. Entry order follows listFiles, which is not sorted.
            dir.listFiles()?.forEach { binFile ->
                if (!binFile.name.endsWith(".bin")) return@forEach
                val stem = binFile.name.removeSuffix(".bin")
                val keyOrigin = File(dir, "$stem.key")
                val nameFile = File(dir, "$stem.name")
                // Without a .key file the sanitized stem stands in as the map key, and without a
                // .name file the name defaults to "file".
                val apiKey = if (keyOrigin.isFile) keyOrigin.readText() else stem
                val fileName = if (nameFile.isFile) nameFile.readText() else "file"
                out[apiKey] = fileName to binFile.readBytes()
            }
            out
        }
}
