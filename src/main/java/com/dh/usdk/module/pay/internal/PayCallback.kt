/*
 * Turns pay outcomes into ListenerNotifier.funcFinished calls under one function name: code 0 with
 * the caller's message on success, -1 on failure.
 */
package com.dh.usdk.module.pay.internal

import com.dh.usdk.core.internal.ListenerNotifier

/**
 * Reports pay results through ListenerNotifier under the pay module's "pay_pay".
 */
object PayCallback {
    private const val FUNC_NAME = "pay_pay"

    fun paySuccess(msg: String) {
        ListenerNotifier.getInstance().funcFinished(FUNC_NAME, 0, msg)
    }

    fun payFailed(msg: String) {
        ListenerNotifier.getInstance().funcFinished(FUNC_NAME, -1, msg)
    }
}
