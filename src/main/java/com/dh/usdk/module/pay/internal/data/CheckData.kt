/*
 * Holds a check answer's code, -1 until parsed; only 0 is success.
 */
package com.dh.usdk.module.pay.internal.data

/**
 * The server's answer to a payment check: {"code":0} when the order is paid.
 */
class CheckData {
    var code: Int = -1

    val isSuccessful: Boolean
        get() = code == 0
}
