/*
 * Runs the background sync as a foreground service that owns one SyncManager and publishes it in
 * the companion's manager field, so static callers can reach it. onCreate promotes the service,
 * then builds the manager, attaches the remote-clip callback, starts it and publishes it last.
 * Remote clips go through receive into the clipboard, the repository and QuickAccess. push records
 * a clip locally, then either broadcasts at once or starts the service and polls on the main
 * looper until manager appears. onDestroy stops and clears the manager.
 */
package com.calvovik.clippin.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.quick.QuickAccess
import com.calvovik.clippin.ui.MainActivity

/**
 * Keeps the sync connection alive in the background, shows the status
 * notification, and receives remote clips to write to the clipboard.
 */
class SyncForegroundService : Service() {

    private lateinit var repo: ClipRepository
    private lateinit var prefs: Prefs

    override fun onCreate() {
        super.onCreate()
        repo = ClipRepository.get(this)
        prefs = Prefs.get(this)
        createChannel()
        val note = buildNotification("Syncing clipboard")
        // startForeground runs first in onCreate because a service launched with
        // startForegroundService must promote itself promptly; API 34 and later also get the
        // special-use type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, note)
        }
        val mgr = SyncManager(this, repo)
        // The callback is attached before start, so clips arriving right after start already reach
        // receive.
        mgr.onRemoteClip = { text, origin -> receive(text, origin) }
        mgr.start()
        // Publishing comes last, so push never sees a manager that has not been started.
        manager = mgr
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY restarts can deliver a null intent; the safe call then skips the broadcast.
        if (intent?.action == ACTION_BROADCAST) {
            intent.getStringExtra(EXTRA_TEXT)?.let { push(this, it) }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // After the task is swiped away, a start is requested again only while repo.syncEnabled is
        // set.
        if (repo.syncEnabled) start(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        manager?.stop()
        // With manager null, later push calls take the start-and-wait path.
        manager = null
        super.onDestroy()
    }

    private fun receive(text: String, origin: String) {
        if (!prefs.syncReceive.value) return
        // The manager is given the text before the clipboard write below.
        manager?.suppress(text)
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("ClipPin", text))
        repo.record(text, origin)
        QuickAccess.refresh(this)
        // The announcement follows its setting; the clip is copied and recorded either way.
        if (!prefs.notifyOnRemoteClip.value) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the ongoing status notification instead of adding a
        // second one.
        nm.notify(NOTIFICATION_ID, buildNotification("Copied from $origin"))
    }

    private fun createChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Clipboard sync", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Keeps ClipPin connected to your other devices"
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ClipPin")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "clippin_sync"
        private const val NOTIFICATION_ID = 1
        const val ACTION_BROADCAST = "com.example.clippin.BROADCAST"
        const val EXTRA_TEXT = "text"

        /**
         * Written by the service's lifecycle methods and read from push, so writes must be visible
         * across threads.
         */
        @Volatile
        var manager: SyncManager? = null
            private set

        fun start(context: Context) {
            runCatching { context.startForegroundService(Intent(context, SyncForegroundService::class.java)) }
                .onFailure { Log.w("ClipPinSync", "could not start sync service: ${it.message}") }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SyncForegroundService::class.java))
        }

        /**
         * Send a clip to connected devices. Records it locally, then hands it to
         * the running sync manager — waiting briefly for the service to come up
         * if it isn't running yet.
         */
        fun push(context: Context, text: String) {
            val repo = ClipRepository.get(context)
            // When record returns false, nothing is broadcast and no service start is requested.
            if (!repo.record(text, "this device")) return

            val running = manager
            if (running != null) {
                running.broadcast(text)
                return
            }

            // Sync wasn't running: start it, then broadcast once the manager is up.
            start(context)
            val handler = Handler(Looper.getMainLooper())
            // The first try runs at 150 ms and up to 20 retries follow, so the last of 21 tries
            // runs at 21 × 150 = 3150 ms.
            var left = 20 // retry for ~3s while the service starts
            fun deliver() {
                val mgr = manager
                if (mgr != null) {
                    mgr.broadcast(text)
                } else if (left-- > 0) {
                    handler.postDelayed(::deliver, 150)
                } else {
                    // Reached once left has counted down to 0; the clip remains recorded.
                    repo.lastEvent.value = "Sync service unavailable — clip saved locally only"
                }
            }
            handler.postDelayed(::deliver, 150)
        }
    }
}
