/*
 * Shared helpers for the download module: running code on the main thread, checking the app's
 * target SDK and the device SDK level, turning byte rates into text, handing a downloaded APK to
 * the system installer, and sending log lines. mainHandler and decimalFormat are top-level single
 * instances, and SpeedHandler uses decimalFormat and getFormatSpeed for its notification text.
 */
package com.dh.usdk.module.download.internal

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.interfaces.module.IPlugin
import com.dh.usdk.core.internal.utils.ULogUtils
import java.io.File
import java.text.DecimalFormat

/**
 * Posts to the main looper, used when a caller is on another thread.
 */
val mainHandler: Handler = Handler(Looper.getMainLooper())

/**
 * Two fixed decimals with at least one integer digit, for example 0.5 becomes "0.50".
 */
var decimalFormat: DecimalFormat = DecimalFormat("#0.00")

/**
 * 同步主线程
 */
internal fun switchUiThreadIfNeeded(action: () -> Unit) {
    // On the main thread the action runs right away. Otherwise it is posted and runs later, so the
    // caller cannot count on it having finished when this returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action.invoke()
    } else {
        mainHandler.post(object : Runnable {
            override fun run() {
                action.invoke()
            }
        })
    }
}

/**
 * 检查版本
 */
internal fun versionCheck(target: Int = 0, build: Int = 0): Boolean {
    // target 为0，不需要检查，>= 检查
    return if (target == 0 || UsdkInfoManager.instance.activity.applicationInfo.targetSdkVersion >= target) {
        // build 为0，不需要检查，>=检查
       if (build == 0 || Build.VERSION.SDK_INT >= build) {
            // Example: versionCheck(26, 24) is true only when the app targets 26 or higher and the
            // device runs 24 or higher; passing 0 skips that check.
            return true
       } else {
           return false
       }
    } else {
        false
    }
}

/**
 * 格式化速度
 */
internal fun getFormatSpeed(byteSpeed: Long) : String{
    // Steps of 1024 pick the largest unit that is at least 1. For example, 1536 gives kb 1.5, so
    // the result is "1.50 KB/S", while 500 stays "500.00 B/S".
    val kb = byteSpeed / 1024f
    val mb = kb / 1024f
    val gb = mb / 1024f
    return when {
        gb >= 1 -> decimalFormat.format(gb) + " GB/S"
        mb >= 1 -> decimalFormat.format(mb) + " MB/S"
        kb >= 1 -> decimalFormat.format(kb) + " KB/S"
        else -> decimalFormat.format(byteSpeed) + " B/S"
    }
}

/**
 * 安装应用
 */
internal fun installApk(apkPath: String): Boolean {
    // Any exception from building the URI or starting the activity yields false; true only means
    // the installer intent was sent, not that installation finished.
    try {
        "install apk $apkPath".sendLogAndDebugLog()
        val file = File(apkPath)

        val intent = Intent(Intent.ACTION_VIEW)
        // Needed because the activity is started from a context that may not be tied to the
        // current task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // 适配Android7
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                FileProvider.getUriForFile(
                    UsdkInfoManager.instance.activity.applicationContext,
                    UsdkInfoManager.instance.activity.applicationContext.packageName + ".udownload.provider",
                    file
                ),
                "application/vnd.android.package-archive"
            )
        } else {
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
        }
        UsdkInfoManager.instance.activity.startActivity(intent)
    } catch (e: Exception) {
        "install apk failed, ${e.message}".sendLogAndDebugLog()
        LogUtils.e("install apk failed", e)
        return false
    }
    return true
}

/**
 * 发送日志
 */
fun String.sendLogAndDebugLog() {
    // Sends the text under the "download" tag with an inline IPlugin that reports fixed versions,
    // then also writes it to the debug log.
    ULogUtils.sendLog("download", object: IPlugin {
        override fun getPluginVersion(): String? {
            return "1.1.1"
        }

        override fun setPluginName(pluginName: String) {
        }

        override fun getChannelVersion(): String? {
            return "1.1.1"
        }
    }, this)
    LogUtils.d(this)
}
