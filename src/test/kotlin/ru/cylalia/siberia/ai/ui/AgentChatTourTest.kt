/*
 * Checks the agent chat and the cabinet tour through the running app, signed in before each
 * launch. The helpers find nodes by substring and read the tour flag straight from the stored
 * session. The tour tests launch the app twice in a row, so the second launch shows whether the
 * flag written by the first was kept.
 */
package ru.cylalia.siberia.ai.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cylalia.siberia.ai.StandIn
import ru.cylalia.siberia.ai.ui.tour.cabinetTourSteps
import ru.cylalia.siberia.ai.waitForText

/** Agent chat and cabinet tour, from MainActivity: a verified fighter who has not done the tour. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgentChatTourTest {
    @get:Rule val standIn = StandIn()
    // Replies resume on the main thread, as in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Counts every node whose text contains the given text, so a label repeated in several bubbles
     * counts each time, and zero means none is shown.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun tap(text: String) { compose.waitForText(text); compose.onNodeWithText(text, substring = true).performClick() }
    private fun ask(text: String) {
        // Types into the first node that accepts text input, which here is the chat's message
        // field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }
    private fun tourDone() = runBlocking { standIn.session.isCabinetTourDone() }
    /**
     * The flag is written asynchronously after the tap, so it is polled for up to 10 s rather than
     * read once.
     */
    private fun waitTourDone() = compose.waitUntil(10_000) { tourDone() }

    @Test fun chatSendsHistoryShowsTypingAndErrors() {
        standIn.signIn()
        standIn.launch().use {
            compose.waitForText("Пройти тур")
            // The stand-in handles one request at a time: holding its lock keeps the reply pending.
            synchronized(standIn.portal) {
                ask("Как вступить?")
                compose.waitForText("Как вступить?")
                // The invite and the typing bubble carry the agent's name; no reply yet.
                assertEquals(2, count("Агент «Пример»"))
                assertEquals(0, count("Вы спросили"))
            }
            compose.waitForText("Это начало нашего разговора")
            assertEquals(2, count("Агент «Пример»")) // the typing bubble gave way to the reply
            ask("А документы?")
            // The second question sends the first question and its reply as history, so the
            // portal's reply counts two earlier messages.
            compose.waitForText("в разговоре: 2") // history: the first question and its reply
            // Stopping the portal makes the next send fail at connection level, which is what
            // shows the error bubble.
            standIn.portal.stop()
            ask("Есть кто?")
            compose.waitForText("Failed to connect") // the error bubble
        }
    }

    @Test fun acceptWalksEveryStepToTheDoneDialogOnce() {
        standIn.signIn()
        standIn.launch().use {
            tap("Пройти тур")
            cabinetTourSteps.forEachIndexed { i, step ->
                compose.waitForText("${i + 1} из ${cabinetTourSteps.size}")
                compose.waitForText(step.title)
                compose.onNodeWithText("Далее").performClick()
            }
            compose.waitForText("Тур завершён")
            waitTourDone()
            tap("Понятно")
            compose.waitUntil(5_000) { count("Тур завершён") == 0 }
        }
        // A new launch with the flag stored must neither offer the tour nor open its first step;
        // summing both counts makes one assert cover both.
        standIn.launch().use {
            compose.waitForText("Добро пожаловать")
            compose.waitForIdle()
            assertEquals(0, count("Пройти тур") + count("1 из "))
        }
    }

    @Test fun skipAndDeclineStoreTheFlag() {
        standIn.signIn()
        standIn.launch().use {
            tap("Пройти тур")
            compose.waitForText("1 из ")
            tap("Пропустить")
            waitTourDone()
            compose.waitForIdle()
            assertEquals(0, count("1 из ") + count("Тур завершён"))
        }
        // Clearing the flag makes the next launch offer the tour again, so declining it can be
        // checked from a fresh offer.
        runBlocking { standIn.session.clearCabinetTourDone() }
        standIn.launch().use {
            tap("Не сейчас")
            waitTourDone()
            assertEquals(0, count("Пройти тур"))
            // Declining leaves the user on the chat screen and stores the flag just as skipping
            // does.
            assertTrue(count("Спросите агента") > 0) // still in the chat
            assertFalse(count("1 из ") > 0)
        }
    }
}
