package ru.cylalia.siberia.ai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.getDataStore
import ru.cylalia.siberia.ai.stubs.PortalStandIn

/**
 * The tests' harness: before each test a fresh portal stand-in on the port of BuildConfig.API_BASE_URL
 * and the app's stored data cleared (Robolectric keeps the DataStore instance between tests); the
 * stand-in stops after. Use with createEmptyComposeRule(StandardTestDispatcher()) (on the default
 * unconfined one a coroutine resumed by OkHttp or DataStore goes on off the main thread, and navigation
 * fails there) and [launch].
 */
class StandIn : ExternalResource() {
    lateinit var portal: PortalStandIn
        private set
    val context: Context get() = RuntimeEnvironment.getApplication()
    val session: SessionManager get() = SessionManager(context)

    override fun before() {
        val port = URI(BuildConfig.API_BASE_URL).port
        check(port > 0) { "run with -Dapi.base.url=http://127.0.0.1:18765/ -Dsite.origin=http://127.0.0.1:18765" }
        portal = PortalStandIn(port).apply { start() }
        runBlocking { context.getDataStore().edit { it.clear() } }
        context.getSharedPreferences("siberia_ai_notif", Context.MODE_PRIVATE).edit().clear().commit()
        File(context.filesDir, "anketa_draft_files").deleteRecursively()
    }

    override fun after() = portal.stop()

    /** An account of [kind] at the stand-in, signed in on the app with onboarding done; returns its token. */
    fun signIn(
        phone: String = PHONE, pin: String = "1234", kind: String = "fighter",
        status: String = "verified", profile: Map<String, Any?> = emptyMap(),
    ): String {
        val token = portal.addUser(phone, pin, kind, kind, status, profile)
        runBlocking { session.markOnboardingDone(); session.saveSession(token, phone, kind, kind) }
        return token
    }

    /** Onboarding done and nobody signed in: the app opens on "main". */
    fun onboarded() = runBlocking { session.markOnboardingDone() }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    companion object {
        const val PHONE = "+79990001122"
    }
}

/** Waits until some node shows [text] (as a substring). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
