/*
 * Owns the notification channel, a single shared builder and the manager for download
 * notifications. initBuildIfNeeded must run before builder is used, and showForegroundService
 * calls it first. Later progress, result and removal changes are wrapped in action objects
 * carrying the notification id and handed to switchUiThreadIfNeeded. Each download takes the next
 * progress id, so several downloads each keep their own notification.
 */
package com.dh.usdk.module.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dh.usdk.module.download.internal.switchUiThreadIfNeeded

/**
 * The download notifications. Progress ids start at 3000; success and failed notifications are
 * posted under the progress id shifted to 10000 and up. Every change runs on the main thread.
 */
object NotificationModule {
    private const val CHANNEL_ID = "udownload"
    /**
     * Only ever counts up within the process, so no two downloads get the same progress id.
     */
    private var nextId = 3000

    /**
     * Shared by all downloads, so a title, progress or flag set for one build carries over to the
     * next until it is set again.
     */
    var builder: NotificationCompat.Builder? = null
    var notificationManager: NotificationManager? = null

    /** The id of the current progress notification. */
    var notificationId = nextId
    val resultNotificationId = mutableListOf<Int>()

    fun initBuildIfNeeded(context: Context) {
        // Once a builder exists, the channel and manager are already set up, so later calls return
        // at once.
        if (builder != null) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from VERSION_CODES.O on, and below that the builder's channel id is
        // ignored. IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.udownload_key_downloading), NotificationManager.IMPORTANCE_LOW)
            )
        }
        notificationManager = manager
        // Built from the application context, so the shared builder does not keep the service that
        // first called it.
        builder = NotificationCompat.Builder(context.applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
    }

    /**
     * Puts the service in the foreground under a new progress id and returns that id.
     */
    fun showForegroundService(service: Service): Int {
        initBuildIfNeeded(service)
        // Post-increment: with nextId at 3000, this download gets 3000 and nextId becomes 3001.
        notificationId = nextId++
        val notification = builder!!.setContentTitle(service.getString(R.string.udownload_key_downloading))
            .setOngoing(true)
            .setSilent(true)
            .setProgress(100, 0, false)
            .build()
        // Posted directly on the calling thread as part of the service call, unlike the later
        // changes, which go through switchUiThreadIfNeeded.
        service.startForeground(notificationId, notification)
        return notificationId
    }

    fun updateProgress(context: Context, id: Int, progress: Int, content: String) {
        // id selects which download's notification changes and should be the value that
        // showForegroundService returned.
        switchUiThreadIfNeeded(UpdateProgressAction(progress, content, context, id))
    }

    fun showSuccessNotification(context: Context, id: Int) {
        // Takes the progress id; the result itself appears under the shifted id, so removing the
        // progress notification leaves the result in place.
        switchUiThreadIfNeeded(ShowSuccessNotificationAction(context, id))
    }

    fun showFailedNotification(context: Context, id: Int) {
        switchUiThreadIfNeeded(ShowFailedNotificationAction(context, id))
    }

    fun removeNotification(id: Int) {
        switchUiThreadIfNeeded(RemoveNotificationAction(id))
    }
}
