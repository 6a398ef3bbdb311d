/*
 * Reads and writes string values in one private preferences file that the whole SDK shares.
 */
package com.dh.ulibrary.common.utils

import android.content.Context

object SharedPreferencesUtils {
    private const val NAME = "dhu_usdk"

    /**
     * A missing key gives an empty string, so a stored empty value and an absent one look the
     * same.
     */
    @JvmStatic
    fun getUString(context: Context, key: String): String =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "") ?: ""

    @JvmStatic
    fun putUString(context: Context, key: String, value: String) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // in this process sees the new value straight away.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
