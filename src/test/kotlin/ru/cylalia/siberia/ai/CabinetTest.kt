package ru.cylalia.siberia.ai

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cylalia.siberia.ai.StandIn.Companion.PHONE
import ru.cylalia.siberia.ai.stubs.Appeal

/** The cabinet by role, appeals, tabs, the notifications sheet, the pending screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CabinetTest {
    @get:Rule val standIn = StandIn()
    // Coroutines of the screens resume on the test's main thread (navigation needs it), not on OkHttp's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** A signed-in account of [kind] that has seen the tour, so the cabinet opens on the overview. */
    private fun member(kind: String = "fighter", phone: String = PHONE, profile: Map<String, Any?> = emptyMap(), status: String = "verified") {
        standIn.signIn(phone = phone, kind = kind, profile = profile, status = status)
        // The tour flag is what makes the cabinet open straight on the overview; runBlocking
        // because SessionManager's calls suspend.
        runBlocking { standIn.session.markCabinetTourDone() }
    }

    /**
     * Ties the appeal to users.last(), the account added most recently, so it must follow member.
     * Its number comes from the current count: the first appeal is APP-0 and the second APP-1.
     */
    private fun appeal(text: String, status: String) = standIn.portal.run {
        applications += Appeal("a$text", users.last(), "APP-${applications.size}", mapOf("type" to "legal", "description" to text), status)
    }

    /**
     * onNodeWithText without substring matches whole texts, and the click fails unless exactly one
     * node matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun fighterOverviewShowsAppealsAndReloadsOnPull() {
        member()
        // Two appeals, so the stats show "2"; the closed one gives the "Завершено" pill.
        appeal("Вопрос о выплатах", "new")
        appeal("Вопрос о жилье", "closed")
        standIn.launch().use {
            compose.waitForText("Вопрос о выплатах")
            compose.onNodeWithText("Добро пожаловать").assertExists()
            compose.onNodeWithText("2").assertExists() // Заявки
            compose.onNodeWithText("Проверка").assertExists()
            compose.onNodeWithText("Завершено").assertExists()
            appeal("Вопрос о льготах", "in_work")
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            compose.waitForText("Вопрос о льготах")
            compose.onNodeWithText("3").assertExists()
            compose.onAllNodesWithText("В работе").assertCountEquals(2) // the stats label and the new pill
        }
    }

    @Test
    fun relativeAndSupporterCabinets() {
        member("relative")
        standIn.launch().use { compose.waitForText("Кабинет семьи") }
        member("supporter", phone = "+79990003344")
        standIn.launch().use {
            compose.waitForText("Спасибо, что с нами")
            compose.onAllNodesWithText("События").onLast().performClick() // the tab, after the stats label
            compose.waitForText("Мероприятия организации")
            click("Фонд")
            compose.waitForText("Помощь организации")
        }
    }

    @Test
    fun legalAppealIsSentWithTopicAndText() {
        // These profile fields come back as the appeal's contact name and region at the assertion
        // below.
        member(profile = mapOf("fullName" to "Иванов Пётр Сергеевич", "region" to "Красноярск"))
        standIn.launch().use {
            compose.waitForText("Юридическая помощь")
            click("Юридическая помощь")
            val send = compose.onNodeWithText("Отправить обращение")
            // Sending needs both a topic and text: text alone keeps it disabled, and choosing
            // "Жильё" enables it. The description becomes topic, a full stop and the text.
            send.assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("Нужна консультация")
            send.assertIsNotEnabled()
            click("Жильё")
            send.assertIsEnabled().performClick()
            compose.waitForText("Обращение отправлено")
            val f = standIn.portal.applications.single().fields
            assertEquals(listOf("legal", "Жильё. Нужна консультация", "Иванов Пётр Сергеевич", PHONE, "Красноярск"),
                listOf(f["type"], f["description"], f["contactName"], f["contactPhone"], f["region"]))
            compose.waitForText("Жильё. Нужна консультация")
        }
    }

    @Test
    fun membershipAndProfileTabs() {
        // The membership tab shows this anketaTicket as the membership number.
        member(profile = mapOf("fullName" to "Иванов Пётр", "region" to "Красноярск", "anketaTicket" to "MEM-000042"))
        standIn.launch().use {
            compose.waitForText("Добро пожаловать")
            compose.onAllNodesWithText("Членство").onLast().performClick() // the tab
            compose.waitForText("MEM-000042")
            compose.onNodeWithText("Подтверждён").assertExists()
            click("Профиль")
            compose.waitForText("Выйти из аккаунта")
            listOf("Иванов Пётр", PHONE, "Красноярск").forEach { compose.onNodeWithText(it).assertExists() }
            // Header and profile card both show the role and the status.
            compose.onAllNodesWithText("Участник СВО · член организации").assertCountEquals(2)
            // With status "verified", the profile shows "Проверен" in both places, while the
            // membership tab above shows "Подтверждён".
            compose.onAllNodesWithText("Проверен").assertCountEquals(2)
            compose.onNodeWithText("Выйти из аккаунта").assertExists() // its logout: AppRootTest
        }
    }

    @Test
    fun notificationsSheetMarksReadOneAndAll() {
        member()
        // Three unread notifications, so the badge reads "3 новых". Reading one drops it to 2, and
        // reading all of them gives "Нет новых".
        listOf("Первое", "Второе", "Третье").forEach { standIn.portal.addNotification(PHONE, "news", it, "Текст: $it") }
        standIn.launch().use {
            compose.waitForText("3 новых")
            click("3 новых")
            compose.waitForText("Текст: Второе")
            click("Второе")
            compose.waitForText("2 новых")
            compose.waitUntil(5_000) { standIn.portal.notifications.count { it.unread } == 2 }
            assertTrue(standIn.portal.notifications.none { it.title == "Второе" && it.unread })
            click("Прочитать все")
            compose.waitForText("Нет новых")
            assertTrue(standIn.portal.notifications.none { it.unread })
        }
    }

    @Test
    fun pendingUserIsLetInOnceVerified() {
        member(status = "review")
        standIn.launch().use {
            compose.waitForText("Кабинет пока недоступен")
            click("Проверить статус")
            // The first check still finds "review", so the user stays on the pending screen.
            compose.waitForText("Анкета на проверке у администратора")
            standIn.portal.verify(PHONE)
            click("Проверить статус")
            compose.waitForText("Добро пожаловать")
            // Being let in also posts a local notification, found among those Robolectric's
            // NotificationManager shadow records.
            val nm = shadowOf(standIn.context.getSystemService(NotificationManager::class.java))
            assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Регистрация подтверждена" })
        }
    }

    @Test
    fun pendingBackLeadsToMainAndLogoutToLogin() {
        standIn.signIn(status = "review")
        standIn.launch().use {
            compose.waitForText("Кабинет пока недоступен")
            click("←")
            compose.waitForText("Стать частью семьи")
        }
        // The stored session survives the first launch's back navigation, so the second launch is
        // on the pending screen again.
        standIn.launch().use {
            compose.waitForText("Кабинет пока недоступен")
            click("Выйти")
            compose.waitForText("Забыли PIN?")
            // Logout from the pending screen leads to login and removes the stored token.
            assertNull(runBlocking { standIn.session.token() })
        }
    }
}
