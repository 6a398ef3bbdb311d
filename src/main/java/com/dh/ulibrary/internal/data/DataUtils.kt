/*
 * A read-only path to the values kept in ParameterManager's shared key-value map.
 */
package com.dh.ulibrary.internal.data

import com.dh.ulibrary.internal.ParameterManager

object DataUtils {
    /**
     * A value stored with ParameterManager.putData, or null.
     */
    @JvmStatic
    fun getValue(key: String): Any? = ParameterManager.getData(key)
}
