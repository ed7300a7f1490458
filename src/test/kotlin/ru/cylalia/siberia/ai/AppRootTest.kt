package ru.cylalia.siberia.ai

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cylalia.siberia.ai.data.getDataStore

/** Boot, onboarding, main, path choice, logout and the notification entry, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRootTest {
    @get:Rule val standIn = StandIn()
    // Effects on a standard test dispatcher, so a coroutine resumed by OkHttp or DataStore goes on on the
    // main thread, as in the app (navigation needs it).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun tap(text: String) { compose.waitForText(text); compose.onNodeWithText(text, substring = true).performClick() }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun onboarded() = runBlocking { standIn.session.onboardingDoneFlow.first() }
    private fun waitDraft(kind: String) = compose.waitUntil(10_000) { runBlocking { standIn.session.loadAuthDraft(kind) } != null }
    // What the platform does with a notification tap on the running singleTop activity (onNewIntent is
    // protected); the launch intent's copy keeps ActivityScenario tracking the activity.
    private fun openNotifications(s: ActivityScenario<MainActivity>) = s.onActivity {
        val open = Intent(it.intent).putExtra("open_notifications", true)
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }(it, open)
    }
    private fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun bootAndOnboarding() {
        // SiberiaAiApp made the channel before any screen (its poll schedule: NotificationPollWorkerTest).
        assertNotNull(standIn.context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("siberia_ai"))
        standIn.launch().use {
            tap("Далее"); tap("Далее"); tap("Начать")
            compose.waitForText("Стать частью семьи")
            assertTrue(onboarded())
        }
        runBlocking { standIn.context.getDataStore().edit { it.clear() } }
        standIn.launch().use {
            tap("Пропустить"); compose.waitForText("Стать частью семьи")
            assertTrue(onboarded())
        }
        // Onboarded without a token: main at once; with one: the cabinet.
        standIn.launch().use { compose.waitForText("Стать частью семьи"); assertFalse(shown("Далее")) }
        standIn.signIn(kind = "supporter")
        standIn.launch().use { compose.waitForText("Кабинет волонтёра") }
    }

    @Test fun mainEntriesAndPathCards() {
        standIn.onboarded()
        standIn.launch().use { s ->
            tap("Войти в кабинет"); compose.waitForText("Вход в кабинет"); back(s)
            tap("Сделать обращение"); compose.waitForText("Регистрация"); waitDraft("relative"); back(s)
            tap("Стать частью семьи"); compose.waitForText("Выбор пути")
            for ((card, kind) in listOf("участник СВО" to "fighter", "родственник участника" to "relative", "сторонник" to "supporter")) {
                tap("Я — $card"); compose.waitForText("Регистрация"); waitDraft(kind); back(s); compose.waitForText("Выбор пути")
            }
        }
    }

    @Test fun logoutLeavesNoWayBack() {
        val token = standIn.signIn()
        runBlocking { standIn.session.markCabinetTourDone() }
        standIn.launch().use { s ->
            compose.waitForText("Добро пожаловать")
            tap("Профиль"); tap("Выйти из аккаунта")
            compose.waitForText("Вход в кабинет")
            assertTrue("POST api/auth/logout" in standIn.portal.requests)
            assertNull(standIn.portal.tokens[token])
            assertNull(runBlocking { standIn.session.token() })
            // Nothing is left for Back inside the app (the NavHost's callback is on only with an entry below).
            s.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
            // Logging in again works at once (the login's requests carry a fresh CSRF token).
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("9990001122")
            "1234".forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction()).onFirst().performClick() }
            compose.waitForText("Добро пожаловать")
        }
    }

    @Test fun notificationIntentOpensSheetOnlyWhenSignedIn() {
        standIn.onboarded()
        standIn.launch().use { s ->
            compose.waitForText("Стать частью семьи")
            openNotifications(s)
            compose.waitForIdle()
            assertTrue(shown("Стать частью семьи") && !shown("Уведомления"))
        }
        standIn.signIn(kind = "supporter")
        standIn.portal.addNotification(StandIn.PHONE, "application_received", "Обращение получено", "Ответ придёт в кабинет.")
        standIn.launch().use { s ->
            compose.waitForText("Кабинет волонтёра")
            assertFalse(shown("Обращение получено"))
            openNotifications(s)
            compose.waitForText("Прочитать все"); compose.waitForText("Обращение получено")
            compose.waitForIdle()
        }
    }
}
