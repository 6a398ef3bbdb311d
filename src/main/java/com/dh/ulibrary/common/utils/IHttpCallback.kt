/*
 * A typed result callback for HTTP calls: it gets either a parsed success value or an ApiException
 * with a code and a message.
 */
package com.dh.ulibrary.common.utils

/**
 * HttpHelper parses a success body to T, read from the type argument of the implementing class.
 */
interface IHttpCallback<T> {
    fun onSuccess(data: T)

    fun onFailed(apiException: ApiException)
}
