/*
 * An exception that carries a numeric error code next to its message; IHttpCallback.onFailed
 * receives it.
 */
package com.dh.ulibrary.common.utils

class ApiException(val code: Int, message: String) : Exception(message)
