package ru.cylalia.siberia.ai.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.cylalia.siberia.ai.BuildConfig
import ru.cylalia.siberia.ai.data.ApiClient
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.ui.screens.pollNotifications

/** Background poll: unread notifications of the signed-in member, each shown once. */
class NotificationPollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Without a token there is nothing to ask; success, so WorkManager does not retry.
        val token = SessionManager(applicationContext).token() ?: return Result.success()
        val api = ApiClient.create(
            BuildConfig.API_BASE_URL, BuildConfig.SITE_ORIGIN, AuthCredentials().apply { updateToken(token) },
        )
        // The pending screen's poll: same shown ids, and it swallows network errors.
        pollNotifications(applicationContext, api, onUnlocked = {}, setStatus = {}, setErr = {})
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<NotificationPollWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("notification_poll", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
