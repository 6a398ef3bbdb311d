/*
 * Reads single values from the application's manifest meta-data.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.content.pm.PackageManager

object MetaDataUtils {
    /**
     * The application's manifest meta-data value for key, or "".
     */
    @JvmStatic
    fun getValue(context: Context, key: String): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // metaData is null when the manifest declares none; non-string values such as numbers come
        // back through toString.
        return info.metaData?.get(key)?.toString() ?: ""
    }
}
