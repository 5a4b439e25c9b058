/*
 * Posts a notification when the device goes offline or comes back online. Building an instance
 * registers the notification channel, so posting can start at once. Both public methods read their
 * text from string resources and pass it to one private poster. The poster checks permission,
 * attaches a tap action that reopens the main activity and posts under one fixed id, so a newer
 * status notice replaces the older one instead of stacking.
 */
package com.telbenex.exchange.network

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telbenex.exchange.MainActivity
import com.telbenex.exchange.R

class NetworkNotificationHelper(
    private val context: Context
) {

    /**
     * On Android 8.0 and later a notification posted to a channel that does not exist is not
     * shown, so the channel is created before any post can happen.
     */
    init {
        createChannelIfNeeded()
    }

    fun showOfflineNotification() {
        val title = context.getString(R.string.notification_offline_title)
        val body = context.getString(R.string.notification_offline_body)
        postStatusNotification(title = title, body = body)
    }

    fun showOnlineRestoredNotification() {
        val title = context.getString(R.string.notification_online_title)
        val body = context.getString(R.string.notification_online_body)
        postStatusNotification(title = title, body = body)
    }

    private fun createChannelIfNeeded() {
        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_network_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_network_desc)
            setShowBadge(false)
        }

        val manager = context.getSystemService(NotificationManager::class.java)
        // If the system service is unavailable, no channel is created and the call returns
        // quietly.
        manager?.createNotificationChannel(channel)
    }

    private fun postStatusNotification(title: String, body: String) {
        // Without permission the method just returns, so callers need no permission handling of
        // their own.
        if (!hasNotificationPermission()) return

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // starting another copy on top of it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes both notices share one PendingIntent, and
        // apps targeting Android 12 or later must state its mutability.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle lets a long body expand instead of being cut off, and auto-cancel removes
        // the notice once it is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_network)
            .setColor(ContextCompat.getColor(context, R.color.djex_blue))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        // Permission can still be revoked between the check above and this call, which is why the
        // exception is caught here as well.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Ignore if POST_NOTIFICATIONS is denied at runtime.
        }
    }

    private fun hasNotificationPermission(): Boolean {
        // From Android 13 posting needs the POST_NOTIFICATIONS runtime grant; before that the only
        // gate is whether the user has turned off notifications for the app.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    companion object {
        const val CHANNEL_ID = "bestwin_network_status_channel"
        /**
         * A single fixed id means each new status notice overwrites the previous one.
         */
        private const val NOTIFICATION_ID = 4208
    }
}
