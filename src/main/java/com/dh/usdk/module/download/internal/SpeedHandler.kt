/*
 * Keeps a download progress notification refreshed about once a second, running all of its work on
 * its own background looper thread. The companion lazily creates one shared instance: addId marks
 * the download as started, records the notification id and starts a SPEED_SHOW tick that reposts
 * itself, and finish clears the flag and removes the notification. currentShowId is read and
 * written only inside the handler callback, on that one thread. isStart is volatile because
 * callers set it from other threads. Each tick reads progress and speed from DownloadManager.
 */
package com.dh.usdk.module.download.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.download.DownloadManager
import com.dh.usdk.module.download.NotificationModule
import com.dh.usdk.module.download.R

/**
 * 更新通知速率的handler
 */
class SpeedHandler {
    /**
     * 正在显示速率的id
     */
    private var currentShowId: Int? = null

    /**
     * Bound to the background looper, so messages are handled one at a time in the order they were
     * queued; an ADD_ID sent before SPEED_SHOW is always applied first.
     */
    private lateinit var mHandler: Handler

    init {
        val handlerThread = HandlerThread("udownload_speed_thread")
        handlerThread.start()
        mHandler = Handler(handlerThread.looper) {
            when(it.what) {
                // 显示速率
                SPEED_SHOW -> {
                    LogUtils.d("show")
                    // 未下载
                    if (!isStart) {
                        return@Handler true
                    }
                    // If no id has been set yet, the update is skipped but the tick still reposts.
                    currentShowId?.also { id ->
                        val progress = getProgress()
                        // Example: progress 42.5f sets the bar to 42 and puts "42.50%" plus the
                        // formatted speed into the text.
                        NotificationModule.updateProgress(
                            UsdkInfoManager.instance.activity.applicationContext,
                            id,
                            progress.toInt(),
                            String.format(
                                UsdkInfoManager.instance.activity.getString(R.string.udownload_progress_content),
                                decimalFormat.format(progress) + "%",
                                getFormatSpeed(DownloadManager.speed ?: 0L)
                            )
                        )
                    }
                    // Reposts the same message after DELAY_TIME, so the loop keeps running until
                    // isStart is false; each speedShow call starts its own chain.
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, it.what), DELAY_TIME)
                }

                // 添加id
                ADD_ID -> {
                    // obj holds the Int boxed by addId; converting it through toString gets the id
                    // back.
                    currentShowId = it.obj.toString().toInt()
                }

                // 结束
                FINISH -> {
                    // Removes the notification for the last recorded id, if any was ever set.
                    currentShowId?.also { id ->
                        NotificationModule.removeNotification(id)
                    }
                }
            }
            return@Handler false
        }
    }
    /**
     * 添加显示速率的id
     */
    fun addId(id: Int) {
        // 开始时调用
        isStart = true
        // The flag is set before the message is queued, so the SPEED_SHOW queued right after
        // passes the isStart check.
        mHandler.sendMessage(Message.obtain(mHandler, ADD_ID, id))
    }
    /**
     * 显示速率
     */
    fun speedShow() {
        mHandler.sendMessage(Message.obtain(mHandler, SPEED_SHOW))
    }

    /**
     * 结束
     */
    fun finish() {
        // 结束后调用
        isStart = false
        // Clearing the flag at once makes any pending delayed tick return without reposting,
        // before or after FINISH removes the notification.
        mHandler.sendMessage(Message.obtain(mHandler, FINISH))
    }

    @Volatile
    private var isStart: Boolean = false

    /**
     * Percent done from the current and total byte counts, for example 512 of 2048 gives 25f; it
     * returns 0 when either count is null or zero, which avoids dividing by zero.
     */
    private fun getProgress(): Float {
        val current = DownloadManager.currentLength ?: 0L
        val total = DownloadManager.totalLength ?: 0L
        return if (current == 0L || total == 0L ) 0f else current*100f/total
    }

    companion object {
        const val SPEED_SHOW = 256
        const val ADD_ID = 257
        const val FINISH = 258
        // 延时
        const val DELAY_TIME = 1000L

        /**
         * Created on the first companion addId; nothing here resets it, so its background thread
         * stays alive.
         */
        var speedHandler: SpeedHandler? = null

        /**
         * Queues ADD_ID and then SPEED_SHOW on the same looper, so the id is in place before the
         * first tick.
         */
        fun addId(id: Int) {
            // 初始化handler
            initSpeedHandlerIfNeeded()
            speedHandler?.let {
                it.addId(id)
                it.speedShow()
            }
        }

        fun finish() {
            // Does nothing if addId was never called.
            speedHandler?.finish()
        }

        private fun initSpeedHandlerIfNeeded() {
            if (speedHandler == null) {
                speedHandler = SpeedHandler()
            }
        }
    }
}
