/*
 * Drives registration, PIN login, cabinet choice and PIN recovery through the running app, then
 * checks what the portal and the stored session hold. The tap, type and pin helpers match nodes by
 * substring unless told otherwise, and pin() presses the keypad's digit buttons one by one.
 * Accounts are either made through the UI or seeded with addUser before launch. Where a test
 * launches twice, the state kept between the launches is what it checks.
 */
package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cylalia.siberia.ai.StandIn
import ru.cylalia.siberia.ai.waitForText

/** Registration and PIN login with recovery, from MainActivity against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AuthScreensTest {
    @get:Rule val standIn = StandIn()
    // Effects on a standard test dispatcher, so a coroutine resumed by OkHttp or DataStore goes on on the
    // main thread, as in the app (navigation needs it).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val phone = "+79123456789"

    // The first enabled clickable node showing the text (a button stays disabled while its request
    // runs), scrolled into view first: the click lands on its centre on screen.
    private fun tap(text: String, sub: Boolean = true) {
        // Substring matching by default, so a label such as "Получить код" also matches longer
        // button texts that contain it.
        val m = hasText(text, substring = sub) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
    /**
     * Digits are matched exactly, so that a button such as "1" does not match every other node
     * containing that digit.
     */
    private fun pin(p: String) = p.forEach { tap("$it", false) }
    private fun token() = runBlocking { standIn.session.token() }
    private fun login(pinCode: String) {
        tap("Войти в кабинет"); compose.waitForText("Вход в кабинет")
        // These typed digits must make up StandIn.PHONE, the phone every seeded account uses, or
        // the portal answers that the number is not registered.
        type("9990001122"); pin(pinCode)
    }

    @Test fun newFighterRegistersAndLandsOnQuestionnaire() {
        standIn.onboarded()
        standIn.launch().use {
            tap("Стать частью семьи"); tap("Я — участник СВО")
            compose.waitForText("Мобильный телефон")
            type("912 345-67-89"); tap("Получить код")
            compose.waitForText("Тест-код:"); compose.waitForText("Тест-код: ${standIn.portal.lastCode(phone)}")
            type(standIn.portal.lastCode(phone)!!); tap("Подтвердить и продолжить")
            compose.waitForText("Придумайте PIN"); pin("1234")
            compose.waitForText("Повторите PIN"); pin("1234")
            compose.waitForText("Фамилия, имя и отчество")
            val u = standIn.portal.users.single()
            // The portal stores the PIN as entered, so it can be compared directly.
            assertEquals(listOf(phone, "fighter", "fighter", "1234"), listOf(u.phone, u.userType, u.cabinetKind, u.pin))
            runBlocking {
                assertEquals(listOf(phone, "fighter", "fighter"), listOf(standIn.session.phone(), standIn.session.userType(), standIn.session.cabinetKind()))
                // The auth draft is removed once registration finishes.
                assertNull(standIn.session.loadAuthDraft("fighter"))
            }
            // The session's token must be one the portal issued for this very account.
            assertEquals(u, standIn.portal.tokens[token()])
        }
    }

    @Test fun registrationErrorsAndRestart() {
        standIn.onboarded()
        standIn.launch().use {
            tap("Стать частью семьи"); tap("Я — родственник")
            // An empty, then a short phone: no code is sent.
            tap("Получить код"); compose.waitForText("Введите номер телефона")
            // The request count is taken after the empty attempt, so the wait below reacts only to
            // the short attempt.
            val n = standIn.portal.requests.size
            type("912345"); tap("Получить код")
            // The short attempt ends after its CSRF refresh (the retry), with the error shown again.
            compose.waitUntil(10_000) { standIn.portal.requests.size > n }
            compose.waitForText("Введите номер телефона")
            // The new digits are added after the six already in the field, which completes the
            // ten-digit number.
            type("6789"); tap("Получить код"); compose.waitForText("Тест-код:")
            // Only the complete number reached send-pin; the empty and the short attempts never
            // did.
            assertEquals(1, standIn.portal.requests.count { it == "POST api/auth/send-pin" })
        }
        // A restart comes back to the code step of the same phone.
        standIn.launch().use {
            tap("Стать частью семьи"); tap("Я — родственник")
            compose.waitForText("Тест-код: ${standIn.portal.lastCode(phone)}")
            compose.waitForText("+7 912 345-67-89")
            val code = standIn.portal.lastCode(phone)!!
            // Whatever the real code is, the typed one differs from it: "1111" is used only when
            // the code is "0000".
            type(if (code == "0000") "1111" else "0000"); tap("Подтвердить и продолжить")
            compose.waitForText("Неверный код из SMS")
            type(code); tap("Подтвердить и продолжить")
            compose.waitForText("Придумайте PIN"); pin("1234")
            compose.waitForText("Повторите PIN"); pin("4321")
            // Both entries start over.
            compose.waitForText("PIN не совпадает"); compose.waitForText("Придумайте PIN")
            assertNull(token())
            // No token and no account exist, because the portal creates an account only when a PIN
            // is set.
            assertEquals(0, standIn.portal.users.size)
        }
    }

    @Test fun verifiedUserLogsInToCabinet() {
        standIn.portal.addUser(StandIn.PHONE, "1234", "fighter", "fighter", "verified")
        standIn.onboarded()
        standIn.launch().use {
            login("1111")
            compose.waitForText("Неверный PIN")
            assertNull(token())
            // After the wrong PIN, only the PIN is entered again; the phone already typed is kept.
            pin("1234")
            compose.waitForText("Членство")
            assertEquals(standIn.portal.users.single(), standIn.portal.tokens[token()])
        }
    }

    @Test fun twoCabinetsAskWhichAndPendingWhenNotVerified() {
        standIn.portal.addUser(StandIn.PHONE, "1234", "fighter", "fighter", "verified")
        // Two accounts on one phone with the same PIN make the portal ask which cabinet to open
        // instead of signing in at once.
        standIn.portal.addUser(StandIn.PHONE, "1234", "relative", "relative", "review")
        standIn.onboarded()
        standIn.launch().use {
            login("1234")
            compose.waitForText("Кабинет участника СВО")
            tap("Кабинет родственника")
            // The relative account is still under review, so its cabinet opens locked.
            compose.waitForText("Кабинет пока недоступен")
            assertEquals("relative", standIn.portal.tokens[token()]?.cabinetKind)
            assertEquals("relative", runBlocking { standIn.session.cabinetKind() })
        }
    }

    @Test fun forgottenPinIsResetBySmsCode() {
        standIn.portal.addUser(StandIn.PHONE, "1234", "fighter", "fighter", "verified")
        standIn.onboarded()
        standIn.launch().use {
            tap("Войти в кабинет"); tap("Забыли PIN?")
            type("9990001122"); tap("Получить код")
            compose.waitForText("Тест-код:")
            val code = standIn.portal.lastCode(StandIn.PHONE)!!
            compose.waitForText("Тест-код: $code")
            type(code); tap("Подтвердить")
            compose.waitForText("Придумайте новый PIN"); pin("5678")
            compose.waitForText("Повторите новый PIN"); pin("5678")
            // With a single account on the phone, the reset signs the user straight in without a
            // cabinet choice.
            compose.waitForText("Членство")
        }
        // The new PIN logs in afterwards.
        runBlocking { standIn.session.clear() }
        standIn.launch().use {
            login("5678")
            compose.waitForText("Членство")
            assertEquals(standIn.portal.users.single(), standIn.portal.tokens[token()])
        }
    }
}
