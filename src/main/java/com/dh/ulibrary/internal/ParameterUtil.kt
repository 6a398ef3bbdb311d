/*
 * Loads the channel config JSON from the app's assets into ParameterManager's shared instance.
 */
package com.dh.ulibrary.internal

import android.content.Context
import com.dh.ulibrary.internal.log.LogUtils
import com.google.gson.Gson

object ParameterUtil {
    private const val CHANNEL_CONFIG = "dhu_plugin/dhu_channel.json"

    /**
     * Reads the channel config from the assets into ParameterManager; a missing or malformed file
     * leaves assetsData null.
     */
    @JvmStatic
    fun loadAssetsData(context: Context) {
        try {
            // use closes the reader even when reading fails, and the whole file is read into one
            // string.
            val json = context.assets.open(CHANNEL_CONFIG).bufferedReader().use { it.readText() }
            // Gson maps the text onto AssetsData. An empty file makes fromJson return null, which
            // also leaves assetsData null.
            ParameterManager.getInstance().assetsData = Gson().fromJson(json, ParameterManager.AssetsData::class.java)
        } catch (e: Exception) {
            // A failed load is only logged and does not assign, so a value from an earlier
            // successful load stays in place.
            LogUtils.e("load $CHANNEL_CONFIG error", e)
        }
    }
}
