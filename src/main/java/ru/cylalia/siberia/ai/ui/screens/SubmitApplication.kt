/*
 * Sends the text of whichever form panel is open as a new application, then clears that form,
 * closes the panel and reloads data. A panel value of "legal" picks the legal topic, text and
 * type; any other value, null included, goes to the inquiry form. The busy flag is raised for the
 * whole call and lowered in finally, whatever the outcome. When the request fails, a toast is
 * shown and the form and panel are kept as they were, so the same text can be sent again.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import ru.cylalia.siberia.ai.data.ApiClient
import ru.cylalia.siberia.ai.data.ApplicationDto
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.UserDto

// Accessors for the state holders the submission reads and clears.
private fun readUser(user: MutableState<UserDto?>) = user.value
private fun readPanel(panel: MutableState<String?>) = panel.value
private fun writePanel(panel: MutableState<String?>, value: String?) { panel.value = value }
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readLegalTopic(topic: MutableState<String>) = topic.value
private fun writeLegalTopic(topic: MutableState<String>, value: String) { topic.value = value }
private fun readLegalText(text: MutableState<String>) = text.value
private fun writeLegalText(text: MutableState<String>, value: String) { text.value = value }
private fun readInquiryTopic(topic: MutableState<String>) = topic.value
private fun writeInquiryTopic(topic: MutableState<String>, value: String) { topic.value = value }
private fun readInquiryText(text: MutableState<String>) = text.value
private fun writeInquiryText(text: MutableState<String>, value: String) { text.value = value }

/** Отправка обращения (юридического или запроса) из открытой панели. */
internal class SubmitApplication(
    private val session: SessionManager,
    private val api: SvoApiService,
    private val busy: MutableState<Boolean>,
    private val user: MutableState<UserDto?>,
    private val panel: MutableState<String?>,
    private val legalTopic: MutableState<String>,
    private val inqTopic: MutableState<String>,
    private val legalText: MutableState<String>,
    private val inqText: MutableState<String>,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val onLocked: () -> Unit,
    private val accessChecked: MutableState<Boolean>,
    private val apps: MutableState<List<ApplicationDto>>,
    private val notes: MutableState<List<NotificationDto>>,
    private val unread: MutableIntState,
    private val photoBitmap: MutableState<ImageBitmap?>,
) {
    /**
     * The panel is read again after the suspending request to pick which form to clear, so it is
     * expected to keep its value while the call is in flight.
     */
    suspend operator fun invoke() {
        writeBusy(busy, true)
        try {
            // The session phone wins; the user's own phone is the fallback, then an empty string.
            val phone = session.phone() ?: readUser(user)?.phone ?: ""
            val fio = (readUser(user)?.profile?.get("fullName")?.toString()) ?: "Участник"
            val text = buildString {
                val prefix = if (readPanel(panel) == "legal") {
                    readLegalTopic(legalTopic)
                } else {
                    readInquiryTopic(inqTopic)
                }
                // The topic becomes a sentence before the body, e.g. topic "Pension" and text "How
                // to apply" give "Pension. How to apply"; a blank topic leaves only the text.
                if (prefix.isNotBlank()) append("$prefix. ")
                append(if (readPanel(panel) == "legal") readLegalText(legalText) else readInquiryText(inqText))
            }
            // Every field goes as a text part; the email part is always sent empty, and region is
            // empty when the profile has none.
            api.createApplication(
                type = ApiClient.textPart(if (readPanel(panel) == "legal") "legal" else "inquiry"),
                contactName = ApiClient.textPart(fio),
                contactPhone = ApiClient.textPart(phone),
                contactEmail = ApiClient.textPart(""),
                region = ApiClient.textPart(readUser(user)?.profile?.get("region")?.toString() ?: ""),
                description = ApiClient.textPart(text),
                source = ApiClient.textPart("siberia_ai_android"),
            )
            if (readPanel(panel) == "legal") {
                writeLegalText(legalText, "")
                writeLegalTopic(legalTopic, "")
            } else {
                writeInquiryText(inqText, "")
                writeInquiryTopic(inqTopic, "")
            }
            // The success toast is shown before the panel closes and the reload starts.
            showToast(scope, toast, "Обращение отправлено")
            writePanel(panel, null)
            reload(scope, api, onLocked, accessChecked, user, apps, notes, unread, photoBitmap)
        } catch (e: Exception) {
            // Reached when any step in the try block throws, so one message covers network and
            // server errors alike.
            showToast(scope, toast, "Не удалось отправить. Проверьте интернет.")
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag never stays raised
            // after the call ends.
            writeBusy(busy, false)
        }
    }
}
