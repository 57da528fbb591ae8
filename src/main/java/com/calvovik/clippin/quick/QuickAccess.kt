package com.calvovik.clippin.quick

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs

/**
 * Posts the pinned clips as a lightweight "quick access" notification: the first
 * [MAX_ACTIONS] pinned clips become notification actions, so a snippet can be put on the
 * clipboard from the shade without opening the app.
 * Tapping an action copies that clip (see [CopyClipReceiver]).
 */
object QuickAccess {

    private const val CHANNEL_ID = "clippin_quick"
    private const val NOTIFICATION_ID = 3
    private const val MAX_ACTIONS = 3

    fun refresh(context: Context) {
        val prefs = Prefs.get(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Turning the setting off removes a notification that is already showing.
        if (!prefs.quickAccessNotification.value) {
            nm.cancel(NOTIFICATION_ID)
            return
        }
        // Creating a channel whose id already exists changes nothing, so this can run on every
        // refresh.
        createChannel(nm)
        val pinned = ClipRepository.get(context).pinned.value.take(MAX_ACTIONS)
        // With no pins, any old notification is removed instead of showing an empty one.
        if (pinned.isEmpty()) {
            nm.cancel(NOTIFICATION_ID)
            return
        }
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setContentTitle("Pinned clips")
            .setContentText(pinned.joinToString(" · ") { it.text.trim().take(18) })
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setOngoing(false)

        pinned.forEachIndexed { i, clip ->
            val position = i + 1 // 1-based number used in the fallback label
            val intent = Intent(context, CopyClipReceiver::class.java).apply {
                // Each slot gets its own action and request code, so the three PendingIntents stay
                // separate. FLAG_UPDATE_CURRENT puts the latest clip text into each one.
                action = "com.calvovik.clippin.COPY_$i"
                putExtra(CopyClipReceiver.EXTRA_TEXT, clip.text)
            }
            val pi = PendingIntent.getBroadcast(
                context, i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // "  hi there\nmore" gives "hi there". Only text that is all whitespace falls back to
            // "Clip 2".
            val label = clip.text.trim().lineSequence().firstOrNull().orEmpty().take(16)
                .ifBlank { "Clip $position" }
            builder.addAction(
                Notification.Action.Builder(null, label, pi).build()
            )
        }
        nm.notify(NOTIFICATION_ID, builder.build())
    }

    private fun createChannel(nm: NotificationManager) {
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Pinned clips", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
