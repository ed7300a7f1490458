package ru.cylalia.siberia.ai.notify

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cylalia.siberia.ai.MainActivity
import ru.cylalia.siberia.ai.StandIn

/** The background poll run once through the app's WorkManager, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationPollWorkerTest {
    @get:Rule val standIn = StandIn()
    private val wm get() = WorkManager.getInstance(standIn.context)
    private val nm get() = standIn.context.getSystemService(NotificationManager::class.java)!!
    private val shade get() = shadowOf(nm)

    /**
     * Waits up to 10 seconds for a finished state, idling the main looper each round so
     * main-thread work can run. After the timeout it returns the unfinished state, which fails the
     * SUCCEEDED assertions.
     */
    private fun runOnce(): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<NotificationPollWorker>().build()
        wm.enqueue(request).result.get()
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val state = wm.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished || System.currentTimeMillis() > until) return state
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun showsEachUnreadOnceAndTapOpensSheet() {
        // SiberiaAiApp scheduled the periodic poll at start.
        assertEquals(1, wm.getWorkInfosForUniqueWork("notification_poll").get().size)
        standIn.signIn()
        standIn.portal.addNotification(StandIn.PHONE, "application_received", "Обращение получено", "Ответ придёт в кабинет.")
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce())
        val n = shade.allNotifications.single()
        assertEquals("Обращение получено", n.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped by the notification's PendingIntent, as Robolectric
        // recorded it.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("open_notifications", false))
        // After the shade is emptied, a second poll with the same unread notification posts
        // nothing.
        nm.cancelAll()
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce())
        assertEquals(0, shade.allNotifications.size)
    }

    @Test fun failsSoftWithoutTokenOrNetwork() {
        // With no token the poll makes no request at all and still succeeds.
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce())
        assertTrue(standIn.portal.requests.isEmpty())
        standIn.signIn()
        standIn.portal.addNotification(StandIn.PHONE, "application_received", "Обращение получено", "Текст")
        standIn.portal.stop()
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce())
        assertEquals(0, shade.allNotifications.size)
    }
}
