/*
 * Fills in the questionnaire for each registration path through the running app, then checks what
 * the portal stored for the new account. register() takes the app from the start screen through
 * phone, SMS code and PIN to the first question. Each small helper answers one step: it waits for
 * the step's label, acts on it and moves on. agree() and sign() finish the flow. file() works
 * through the activity scenario held in app, so a test that uploads files must assign app before
 * calling it. The last test checks that a half-filled draft is saved and survives a sign-out and a
 * new launch.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cylalia.siberia.ai.MainActivity
import ru.cylalia.siberia.ai.StandIn
import ru.cylalia.siberia.ai.waitForText

/** The questionnaire of each kind, from MainActivity after registration, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AnketaFlowTest {
    @get:Rule val standIn = StandIn()
    // Effects on a standard test dispatcher: a coroutine resumed by DataStore or OkHttp goes on on
    // the main thread, as in the app (the default unconfined one resumes on their threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The full number that the typed digits produce; the portal keys its last sent code by this
     * string, so lastCode must be asked with it.
     */
    private val phone = "+79123456789"
    /**
     * Assigned only in the fighter test; calling file() before it is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * Unlike the helper in AuthScreensTest, matching here is exact unless sub is true. The node
     * must also be enabled, so a button that is still busy is waited for rather than clicked.
     */
    private fun tap(text: String, sub: Boolean = false) {
        val m = hasText(text, substring = sub) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // Scrolled into view first: a click lands on the node's centre on screen.
        compose.onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Always the first text field on screen, which works because each questionnaire step shows one
     * field.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
    /**
     * Exact text match, so a label that only appears inside a longer sentence does not count as
     * the step being shown.
     */
    private fun on(label: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    // The app's way in: path card, phone, SMS code, PIN twice, then "anketa/<kind>".
    private fun register(card: String) {
        tap("Стать частью семьи", true); tap(card, true)
        compose.waitForText("Мобильный телефон")
        type("912 345-67-89"); tap("Получить код")
        compose.waitForText("Тест-код:")
        // The code is read only after "Тест-код:" appears, which means the send-pin reply has come
        // back and the code is already recorded.
        type(standIn.portal.lastCode(phone)!!); tap("Подтвердить и продолжить")
        // The PIN is entered on the on-screen keypad, one digit button per character; the same
        // four digits are entered twice for the confirmation.
        compose.waitForText("Придумайте PIN"); "1234".forEach { compose.onNodeWithText("$it").performClick() }
        compose.waitForText("Повторите PIN"); "1234".forEach { compose.onNodeWithText("$it").performClick() }
    }

    private fun text(label: String, value: String) { on(label); type(value); tap("Далее") }
    /**
     * Accepts whatever the step already holds, such as a prefilled default, without touching it.
     */
    private fun keep(label: String) { on(label); tap("Далее") }
    private fun skip(label: String) { on(label); tap("Пропустить") }
    private fun seg(label: String, option: String) { on(label); tap(option); tap("Далее") }
    /**
     * Opens the dropdown by tapping its current value, shown, then picks option; tapping shown
     * after the value has changed would not find the field.
     */
    private fun select(label: String, shown: String, option: String) { on(label); tap(shown); tap(option); tap("Далее") }

    // The system picker answers with a content Uri the resolver serves.
    private fun file(label: String, name: String, bytes: ByteArray, dialog: Boolean) {
        // With dialog true, a source chooser appears first and "Галерея" is picked from it.
        on(label); tap("Выбрать файл")
        if (dialog) tap("Галерея")
        compose.waitForIdle()
        val uri = Uri.parse("content://test.files/$name")
        // The bytes are registered under the Uri before the result is delivered, so that the app
        // can read the file when it gets the result. The test also checks that the app asked the
        // system for content with ACTION_GET_CONTENT.
        app.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The step shows the chosen file's name once it has taken the result.
        compose.waitForText("Файл: $name"); tap("Далее")
    }

    /**
     * Substring match, because the consent checkbox's text is longer than this phrase.
     */
    private fun agree() { tap("Я даю согласие", true); tap("Отправить анкету") }

    /**
     * The first request for a code only opens the phone-ownership confirmation. The code is sent
     * after the box is ticked and the request is made again, and it is then read from the portal.
     */
    private fun sign(wrongFirst: Boolean) {
        on("Документы к подписи"); tap("Получить код SMS")
        compose.waitForText("Подтвердите согласие")
        tap("Подтверждаю, что номер мой", true); tap("Получить код SMS")
        compose.waitForText("Тест-код:")
        val code = standIn.portal.lastCode(phone)!!
        if (wrongFirst) {
            // Each digit is moved up by one, wrapping round, so the result differs from the real
            // code in every position; for example, 123459 becomes 234560.
            type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")); tap("Подписать через SMS")
            compose.waitForText("Неверный код подписи")
            // A rejected code leaves the profile without "signed", so nothing was marked as
            // signed.
            assertNull(standIn.portal.users.single().profile["signed"])
        }
        type(code); tap("Подписать через SMS")
    }

    @Test fun supporterFillsStepsAndOpensCabinet() {
        standIn.onboarded()
        standIn.launch().use {
            register("Я — сторонник")
            text("Ф.И.О.", "Петров Пётр Петрович"); text("Дата рождения", "01.02.1990"); seg("Пол", "Мужской")
            text("Город", "Красноярск"); keep("Регион"); skip("Email"); keep("Направление"); skip("О себе")
            seg("Мероприятия", "Да"); agree()
            compose.waitForText("Анкета сохранена"); tap("Перейти в кабинет")
            compose.waitForText("Кабинет волонтёра")
            val u = standIn.portal.users.single()
            assertEquals("verified", u.verificationStatus)
            // Profile answers come from form-part text, so consent is stored as the string "true".
            // The gender and category choices are stored as their keys ("male", "events"), and the
            // untouched region keeps its default.
            assertEquals(listOf("Петров Пётр Петрович", "male", "Красноярский край", "events", "yes", "true"),
                listOf("fullName", "gender", "region", "profession", "eventsReady", "agree").map { u.profile[it] })
            // A submitted questionnaire no longer has a saved draft.
            assertNull(runBlocking { standIn.session.loadAnketaDraft("supporter") })
        }
    }

    @Test fun fighterFillsStepsWithFileAndAddressSignsAndWaits() {
        val photo = byteArrayOf(1, 2, 3, 4); val scan = "скан".toByteArray()
        standIn.onboarded()
        // app is set here because the two file() steps below need the scenario.
        standIn.launch().use { app = it
            register("Я — участник СВО")
            text("Ф.И.О.", "Иванов Иван Иванович"); skip("Позывной"); text("Дата рождения", "01.02.1990"); seg("Пол", "Мужской")
            text("Место рождения", "г. Красноярск"); keep("Гражданство"); text("Паспорт: серия", "0401"); text("Паспорт: номер", "123456")
            skip("Паспорт: кем и когда выдан")
            // "Есть" shows the two ВБД steps.
            select("Удостоверение ВБД", "Нет", "Есть"); text("ВБД: серия", "ВБ"); text("ВБД: номер", "777")
            // Typing part of a street asks the portal for address suggestions, and tapping the
            // full suggestion puts that value in the field.
            on("Адрес регистрации"); type("Ленина, д 21"); tap("г Красноярск, ул Ленина, д 21"); tap("Далее")
            keep("Образование"); keep("Семейное положение")
            file("Фото", "me.jpg", photo, dialog = true)
            // Switching the passport proof to the Gosuslugi screenshot makes the next step a
            // single upload without the chooser dialog.
            select("Способ подтверждения паспорта", "Скан/фото (разворот + регистрация)", "Скриншот из Госуслуг")
            file("Скриншот из Госуслуг", "gos.png", scan, dialog = false)
            agree(); sign(wrongFirst = false)
            compose.waitForText("На проверке у админа"); tap("Понятно")
            compose.waitForText("Кабинет пока недоступен")
            val u = standIn.portal.users.single()
            // "signed" is the boolean the signing call stores, and callSign is null because a
            // skipped step sends no answer.
            assertEquals(listOf("Иванов Иван Иванович", "yes", "777", "г Красноярск, ул Ленина, д 21", "gosuslugi", "Российская Федерация", true, null),
                listOf("fullName", "vbdHas", "vbdNumber", "address", "passportDocMode", "citizenship", "signed", "callSign").map { u.profile[it] })
            assertArrayEquals(photo, u.files["profilePhoto"]!!.bytes)
            assertEquals("me.jpg", u.files["profilePhoto"]!!.fileName)
            assertArrayEquals(scan, u.files["passportGosuslugi"]!!.bytes)
            // A non-supporter questionnaire goes to review rather than opening the cabinet.
            assertEquals("review", u.verificationStatus)
        }
    }

    @Test fun relativeOfFallenShowsDeathDateSignsAfterWrongCode() {
        standIn.onboarded()
        standIn.launch().use {
            register("Я — родственник")
            // The fallen category shows deathDate further on.
            select("Кем вы являетесь", "Член семьи ветерана боевых действий", "Член семьи погибшего ветерана")
            text("Кем приходится", "сын"); text("Ф.И.О.", "Иванов Пётр Иванович"); text("Дата рождения", "03.04.2001")
            seg("Пол", "Мужской"); skip("Место рождения"); keep("Гражданство"); text("Паспорт: серия", "0402"); text("Паспорт: номер", "654321")
            // The optional steps are skipped in the order they appear.
            listOf("Кем и когда выдан", "Код подразделения", "Email").forEach(::skip)
            keep("Регион"); text("Адрес регистрации", "г Красноярск, ул Весны, д 7")
            listOf("Фактический адрес", "Период участия", "Территория", "Формирование").forEach(::skip)
            keep("Статус"); skip("Дата БП"); text("Дата гибели", "05.06.2023")
            listOf("Ближайшие родственники", "Инвалидность", "Соцподдержка", "Мероприятия").forEach(::skip)
            agree(); sign(wrongFirst = true)
            compose.waitForText("кабинет родственника"); tap("Понятно")
            compose.waitForText("Кабинет пока недоступен")
            val u = standIn.portal.users.single()
            // This path keeps "РФ" as its citizenship default, unlike the fighter path, which
            // keeps "Российская Федерация".
            assertEquals(listOf("family_fallen", "05.06.2023", "РФ", "ДЕЙСТВУЮЩИЙ", true),
                listOf("category", "deathDate", "citizenship", "relativeCombatStatus", "signed").map { u.profile[it] })
        }
    }

    @Test fun requiredEmptyStaysSkipDropsAnswerAndDraftSurvivesRestart() {
        standIn.onboarded()
        standIn.launch().use {
            register("Я — сторонник")
            // Pressing next on an empty required field shows the error and stays on the same step,
            // which the next line then fills in.
            on("Ф.И.О."); tap("Далее")
            compose.waitForText("Заполните поле «Ф.И.О.»")
            text("Ф.И.О.", "Петров Пётр Петрович"); text("Дата рождения", "01.02.1990"); seg("Пол", "Женский")
            text("Город", "Ачинск"); keep("Регион")
            // A typed optional answer is dropped by "Пропустить".
            on("Email"); type("p@example.com"); tap("Пропустить"); on("Направление")
            // The first six steps, from Ф.И.О. to Email, are behind the user, so the saved step
            // index is 6, the "Направление" step. Polling waits for the draft write to finish
            // before the app is closed.
            compose.waitUntil(10_000) { runBlocking { standIn.session.loadAnketaDraft("supporter") }?.stepIndex == 6 }
        }
        val before = runBlocking { standIn.session.loadAnketaDraft("supporter") }!!
        // Email is missing from the answers because skipping dropped the typed value.
        assertEquals(mapOf("fullName" to "Петров Пётр Петрович", "birthDate" to "01.02.1990", "gender" to "female", "city" to "Ачинск", "region" to "Красноярский край"), before.answers)
        assertEquals(6, before.stepIndex)
        // Signed out, the app starts on "main": registering again comes back to the same step.
        runBlocking { standIn.session.clear() }
        standIn.launch().use {
            register("Я — сторонник")
            on("Направление"); compose.waitForText("Чем хотите помочь?")
            // Registering again reopens the saved draft without changing it.
            assertEquals(before, runBlocking { standIn.session.loadAnketaDraft("supporter") })
            tap("Далее"); skip("О себе"); seg("Мероприятия", "Пока нет"); agree()
            compose.waitForText("Анкета сохранена")
            // Email is null on the portal because the dropped answer was never sent.
            assertEquals(listOf("Ачинск", null), listOf("city", "email").map { standIn.portal.users.single().profile[it] })
        }
    }
}
