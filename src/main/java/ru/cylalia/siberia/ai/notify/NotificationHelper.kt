package ru.cylalia.siberia.ai.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import ru.cylalia.siberia.ai.MainActivity
import ru.cylalia.siberia.ai.R

/** System notifications of the app: one channel; a tap opens the notifications sheet. */
object NotificationHelper {
    private const val CHANNEL_ID = "siberia_ai"

    fun ensureChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    fun show(ctx: Context, title: String, body: String, notificationId: Int) {
        // MainActivity is singleTop: a running app receives the extra in onNewIntent.
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("open_notifications", true)
        val tap = PendingIntent.getActivity(
            ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(ctx).notify(notificationId, n)
    }
}
