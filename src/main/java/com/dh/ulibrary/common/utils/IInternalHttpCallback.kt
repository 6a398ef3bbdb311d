/*
 * An untyped result callback for a transport: it gets the raw response body, or an error code with
 * a message.
 */
package com.dh.ulibrary.common.utils

interface IInternalHttpCallback {
    fun onSuccess(data: String)

    fun onFailed(code: Int, msg: String)
}
