/*
 * Sets the shared builder to a silent downloading notification with a progress bar and posts it
 * under the given id, replacing whatever that id showed before.
 */
package com.dh.usdk.module.download

import android.content.Context
import com.dh.ulibrary.internal.log.LogUtils

internal class UpdateProgressAction(
    private val progress: Int,
    private val content: String,
    private val context: Context,
    private val id: Int
) : () -> Unit {
    override fun invoke() {
        LogUtils.d("update Progress progress $progress, content $content")

        NotificationModule.initBuildIfNeeded(context)
        NotificationModule.builder?.setSilent(true)
        NotificationModule.builder?.setContentTitle(context.getString(R.string.udownload_key_downloading))
        // Max is 100, so progress is a percentage: 40 draws the bar two-fifths full.
        NotificationModule.builder?.setProgress(100, progress, false)
        NotificationModule.builder?.setContentText(content)
        val notification = NotificationModule.builder?.build()
        NotificationModule.notificationManager?.notify(id, notification)
    }

}
