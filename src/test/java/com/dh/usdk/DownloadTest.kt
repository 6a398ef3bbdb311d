/*
 * Checks the download module's notifications, service binding and APK install, which work only
 * when the device reports the Chrome OS feature. Each test sets that feature before anything else
 * and resets DownloadManager's state, because DownloadManager is an object that lives longer than
 * one test. Only after that does it build the activity.
 */
package com.dh.usdk

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.usdk.module.download.DownloadManager
import com.dh.usdk.module.download.DownloadService
import com.dh.usdk.module.download.NotificationModule
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var unity: UnityTestSupport

    /** Starts the activity on a device with or without the Chrome OS feature. */
    private fun start(chromeOs: Boolean) {
        shadowOf(app.packageManager).setSystemFeature("org.chromium.arc", chromeOs)
        // Reflection clears the private cached canUseDownLoad, so the feature set just above is
        // read again.
        DownloadManager::class.java.getDeclaredField("canUseDownLoad").apply { isAccessible = true }.set(DownloadManager, null)
        DownloadManager.currentLength = null
        unity = UnityTestSupport()
    }

    @After
    fun tearDown() = unity.close()

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** SpeedHandler ticks on its own thread by the clock that idling the main looper moves. */
    private fun waitFor(check: () -> Boolean) {
        // Up to 50 rounds of a 100 ms clock move plus a short real sleep; it never fails by
        // itself, so a timeout shows in the assertion that follows.
        for (i in 0 until 50) {
            unity.idle(100)
            if (check()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun downloadShowsProgressAndResultNotifications() {
        start(chromeOs = true)
        val service = Robolectric.buildService(DownloadService::class.java).create()
        // Registers this service's binder, so the module's bindService connects to this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.get().onBind(null))
        DownloadManager.startDownload()
        unity.idle()
        val id = NotificationModule.notificationId
        // The foreground notification uses an id from 3000 up, and result notices use that id plus
        // 7000.
        assertTrue(id >= 3000)
        assertEquals(id, shadowOf(service.get()).lastForegroundNotificationId)
        // 512 of 2048 bytes gives 25 percent, and 1536 bytes a second gives 1536 / 1024 = 1.50
        // KB/S, which is the text checked below.
        DownloadManager.sendShowMessage(512, 2048, 1536)
        waitFor { notifications().getNotification(id)?.extras?.getInt(Notification.EXTRA_PROGRESS) == 25 }
        val progress = notifications().getNotification(id).extras
        assertEquals(25, progress.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("25.00% 1.50 KB/S", progress.getCharSequence(Notification.EXTRA_TEXT).toString())
        DownloadManager.showSuccess()
        unity.idle()
        assertEquals("Download complete", notifications().getNotification(id + 7000).extras.getString(Notification.EXTRA_TITLE))
        DownloadManager.showFailed()
        unity.idle()
        // Failure after success uses the same id, so the newer notice replaces the older one.
        assertEquals("Download failed", notifications().getNotification(id + 7000).extras.getString(Notification.EXTRA_TITLE))
        DownloadManager.stopDownload()
        // Stopping clears isAlive and unbinds exactly one connection; the progress notice goes
        // away only once the service is destroyed.
        assertFalse(DownloadService.isAlive)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        service.destroy()
        waitFor { notifications().getNotification(id) == null }
        assertNull(notifications().getNotification(id))
        // Without a game activity, startDownload binds nothing, and the notice at id + 7000 still
        // reads Download failed after showSuccess.
        UsdkInfoManager.instance.gameActivity = null
        DownloadManager.startDownload()
        DownloadManager.showSuccess()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertEquals("Download failed", notifications().getNotification(id + 7000).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun installOpensTheApkThroughTheFileProvider() {
        start(chromeOs = true)
        val apk = File(app.filesDir, "game.apk").apply { writeText("apk") }
        assertTrue(DownloadManager.apkInstallApk(apk.path))
        val intent = shadowOf(unity.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file is exposed through the module's FileProvider authority under the
        // udownload_files path, and the viewer is granted read permission.
        assertEquals("content://com.dh.usdk.udownload.provider/udownload_files/game.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A file outside the app's files directory, such as /etc/hosts, gives false.
        assertFalse(DownloadManager.apkInstallApk("/etc/hosts"))
    }

    @Test
    fun nothingHappensOffChromeOs() {
        start(chromeOs = false)
        DownloadManager.sendShowMessage(1, 2, 3)
        DownloadManager.startDownload()
        DownloadManager.showSuccess()
        unity.idle()
        // Off Chrome OS every call does nothing: no length is stored, no service is bound and no
        // notification is posted.
        assertNull(DownloadManager.currentLength)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertTrue(notifications().allNotifications.isEmpty())
    }
}
