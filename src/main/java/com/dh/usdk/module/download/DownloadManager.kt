/*
 * Exposes download controls as static methods callable from Java, each gated by a flag read once
 * from stored data and then cached. Start and stop hand off to DownloadService on the UI thread
 * using the current game activity, while success and failure go to NotificationModule. Progress
 * calls store the latest values in public fields and send a throttled report. Installing an APK
 * skips the gate.
 */
package com.dh.usdk.module.download

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.data.DataUtils
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.download.internal.installApk
import com.dh.usdk.module.download.internal.sendLogAndDebugLog
import com.dh.usdk.module.download.internal.switchUiThreadIfNeeded
import kotlin.jvm.JvmStatic

object DownloadManager {
    /**
     * Minimum gap in milliseconds between two progress reports sent by sendShowMessage.
     */
    private const val SHOW_MESSAGE_TIME = 6010000
    private var lastShowMessageTime = 0L
    /**
     * Null until the first gated call, then fixed for the life of the process.
     */
    private var canUseDownLoad: Boolean? = null
    /**
     * Latest values passed to sendShowMessage, readable by other code; null until the first
     * enabled call.
     */
    var currentLength: Long? = null
    var totalLength: Long? = null
    var speed: Long? = null

    @JvmStatic
    fun sendShowMessage(currentLength: Long, totalLength: Long, speed: Long) {
        initIsCanUseDownload()
        if (canUseDownLoad != true) {
            return
        }
        // Because lastShowMessageTime starts at 0, the first call always reports; after a report
        // at time T, calls before T plus SHOW_MESSAGE_TIME only log locally.
        val cur = System.currentTimeMillis()
        if (cur - lastShowMessageTime > SHOW_MESSAGE_TIME) {
            "sendShowMessage report $currentLength , $totalLength  $speed".sendLogAndDebugLog()
            lastShowMessageTime = cur
        }

        LogUtils.v("sendShowMessage $currentLength , $totalLength  $speed")


        // These fields are updated on every enabled call, even when the report was skipped.
        this.currentLength = currentLength
        this.totalLength = totalLength
        this.speed = speed

    }

    @JvmStatic
    fun startDownload() {
        initIsCanUseDownload()
        if (canUseDownLoad != true) {
            return
        }
        "startDownload".sendLogAndDebugLog()
        switchUiThreadIfNeeded {
            // If the activity reference is missing or cleared, nothing starts and no error is
            // raised.
            UsdkInfoManager.instance.gameActivity?.get()?.also {
                DownloadService.start(it)
            }
        }


    }

    @JvmStatic
    fun stopDownload() {
        initIsCanUseDownload()
        if (canUseDownLoad != true) {
            return
        }
        "stopDownload".sendLogAndDebugLog()
        switchUiThreadIfNeeded {
            UsdkInfoManager.instance.gameActivity?.get()?.also {
                DownloadService.stop(it)
            }
        }
    }

    @JvmStatic
    fun showSuccess() {
        initIsCanUseDownload()
        if (canUseDownLoad != true) {
            return
        }
        "showSuccess".sendLogAndDebugLog()
        NotificationModule.showSuccessNotification(
            UsdkInfoManager.instance.gameActivity?.get() ?: return,
            NotificationModule.notificationId
        )
    }

    @JvmStatic
    fun showFailed() {
        initIsCanUseDownload()
        if (canUseDownLoad != true) {
            return
        }
        "showFailed".sendLogAndDebugLog()
        NotificationModule.showFailedNotification(
            UsdkInfoManager.instance.gameActivity?.get() ?: return,
            NotificationModule.notificationId
        )
    }

    @JvmStatic
    fun apkInstallApk(path: String): Boolean {
        LogUtils.i("install apk ,path is $path")
        return installApk(path)
    }

    // Downloads are only enabled when the stored "is_chrome_os" flag is true
    private fun initIsCanUseDownload() {
        if (canUseDownLoad == null) {
            canUseDownLoad = (DataUtils.getValue("is_chrome_os") as? Boolean) ?: false
        }
    }


}
