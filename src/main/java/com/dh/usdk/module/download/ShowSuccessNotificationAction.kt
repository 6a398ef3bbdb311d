/*
 * Turns the shared notification builder into a download-success message that is not silent, has no
 * progress bar and can be dismissed. It then posts it under a result id that is also recorded in
 * NotificationModule's list. Building relies on initBuildIfNeeded having set up the builder.
 */
package com.dh.usdk.module.download

import android.content.Context

internal class ShowSuccessNotificationAction(
    private val context: Context,
    private val id: Int
) : () -> Unit {


    override fun invoke() {
        NotificationModule.initBuildIfNeeded(context)
        NotificationModule.builder?.setSilent(false)
        NotificationModule.builder?.setContentTitle(context.getString(R.string.udownload_key_download_success))

        NotificationModule.builder?.setContentText("")
        NotificationModule.builder?.setProgress(0, 0, false)
        NotificationModule.builder?.setOngoing(false)
        NotificationModule.builder?.setAutoCancel(true)

        // result notifications are posted under an id shifted out of the progress range
        val resultId = id - 3000 + 10000
        NotificationModule.resultNotificationId.add(resultId)
        NotificationModule.notificationManager?.notify(resultId, NotificationModule.builder?.build())

    }


}
