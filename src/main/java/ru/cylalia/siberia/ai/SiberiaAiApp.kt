package ru.cylalia.siberia.ai

import android.app.Application
import androidx.work.Configuration
import ru.cylalia.siberia.ai.notify.NotificationHelper
import ru.cylalia.siberia.ai.notify.NotificationPollWorker

/**
 * Инициализация приложения.
 */
class SiberiaAiApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from here: the manifest leaves its startup initializer out.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Сбои настройки уведомлений игнорируются.
        try { NotificationHelper.ensureChannel(this) } catch (e: Exception) {}
        // Scheduling still runs if channel setup threw, because each call has its own try.
        try { NotificationPollWorker.schedule(this) } catch (e: Exception) {}
    }
}
