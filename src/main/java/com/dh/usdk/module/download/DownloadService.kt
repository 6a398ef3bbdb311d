/*
 * Runs the download as a bound service: start binds it to an activity, and once it is connected
 * the callback hands the activity and the original intent to the service and calls onStartCommand
 * directly, since binding alone does not invoke it. onStartCommand then shows the foreground
 * notification and registers its result with SpeedHandler. stop unbinds with the stored
 * connection, and onDestroy finishes SpeedHandler. The companion fields hold this state between
 * calls and are shared by all callers.
 */
package com.dh.usdk.module.download

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import com.dh.usdk.module.download.internal.SpeedHandler
import com.dh.usdk.module.download.internal.sendLogAndDebugLog
import java.lang.ref.WeakReference

class DownloadService : Service() {



    companion object {
        const val ACTION = "action"


        @Volatile
        var isAlive: Boolean = false


        /**
         * Connection from the last start call; stop needs it to unbind, and it is cleared when the
         * system reports a disconnect.
         */
        var conn: ServiceConnection? = null

        fun start(activity: Activity) {

            try {
                val intent = Intent(activity, DownloadService::class.java)
                intent.putExtra(ACTION, Action.START_DOWNLOAD.value)
                val connection = createConn(activity, intent)
                conn = connection
                // The service is bound rather than started. BIND_AUTO_CREATE creates it if needed,
                // and any exception here is only logged.
                activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                e.printStackTrace()
                "start Service error , ${e.message}".sendLogAndDebugLog()
            }

        }

        fun stop(activity: Activity) {
            isAlive = false
            try {
                conn?.let {
                    activity.unbindService(it)
                }
            } catch (e: Exception) {

                "stop service error , ${e.message}".also {
                    it.sendLogAndDebugLog()
                }
                e.printStackTrace()
            }


        }

        private fun createConn(activity: Activity, intent: Intent): ServiceConnection {
            return object : ServiceConnection {


                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    (service as DownloadService.DownloadBinder?)?.service?.also {
                        it.connection = conn
                        it.setBindActivity(activity)
                        // This call replays the START_DOWNLOAD intent built in start, so the
                        // foreground notification is shown.
                        it.onStartCommand(intent, 0, 0)
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    isAlive = false

                    conn = null
                }
            }
        }
    }

    var connection: ServiceConnection? = null


    private val binder: DownloadBinder by lazy { DownloadBinder() }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Weak so that the service does not keep the activity from being collected.
     */
    private var bindActivity: WeakReference<Activity>? = null

    fun setBindActivity(activity: Activity) {
        this.bindActivity = WeakReference(activity)

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            return Service.START_NOT_STICKY
        }
        try {
            // Intents without the extra read as NONE and do nothing besides returning.
            var type = intent.getIntExtra(ACTION, Action.NONE.value)

            when (type) {
                //active service by start 
                Action.START_DOWNLOAD.value -> {
                    SpeedHandler.addId(NotificationModule.showForegroundService(this))
                }

                else -> {
                    type = Action.NONE.value
                }
            }
        } catch (e: Exception) {
            ("onStartCommand ," + e.message).sendLogAndDebugLog()
        }

        // The return value only matters when the system starts the service; the bind path ignores
        // it.
        return Service.START_NOT_STICKY

    }

    inner class DownloadBinder : Binder() {
        val service: DownloadService
            get() = this@DownloadService
    }


    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        SpeedHandler.finish()
    }
}
