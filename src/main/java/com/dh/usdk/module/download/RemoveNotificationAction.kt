/*
 * Cancels one notification by id when invoked; does nothing if the notification manager is null.
 */
package com.dh.usdk.module.download

import com.dh.ulibrary.internal.log.LogUtils

internal class RemoveNotificationAction(private val id: Int) : () -> Unit {
    override fun invoke() {
        LogUtils.d("removeNotification $id")
        NotificationModule.notificationManager?.cancel(id)

    }


}
