/*
 * Holds one process-wide table of translated strings. update loads the table from a JSON asset,
 * and getString reads it, falling back to the key itself when no entry exists.
 */
package com.dh.ulibrary.common.utils

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class LanguageManager {

    private val languages = ConcurrentHashMap<String, String>()

    /**
     * Makes update's clear-and-refill atomic with respect to getString, so a reader never sees a
     * half-loaded table.
     */
    private val lock = Any()

    fun getString(key: String): String {
        synchronized(lock) {
            return languages[key] ?: key
        }
    }

    /**
     * update("fr") opens dhu_language/fr.json, then dhu_language/en.json if that fails. If neither
     * opens or parsing fails, the old table stays, and a file that opens but holds bad JSON gets
     * no en fallback.
     */
    fun update(language: String) {
        val context = UsdkInfoManager.instance.activity.applicationContext
        var stream: InputStream? = null
        try {
            val path = String.format(LANGUAGE_CONFIG_NAME, language)
            stream = context.assets.open(path)
        } catch (e: Exception) {
            LogUtils.e("init language error", e)
        }
        if (stream == null) {
            try {
                val path = String.format(LANGUAGE_CONFIG_NAME, DEFAULT_LANGUAGE)
                stream = context.assets.open(path)
            } catch (e: Exception) {
                LogUtils.e("init language error", e)
            }
        }
        if (stream != null) {
            try {
                val reader = stream.reader().buffered()
                val json = reader.use { it.readText() }
                val obj = JSONObject(json)
                synchronized(lock) {
                    languages.clear()
                    val iterator = obj.keys()
                    for (key in iterator) {
                        // optString stores non-string values as their text form.
                        languages[key] = obj.optString(key)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(
                    "Serialization language json error,the language is $language or $DEFAULT_LANGUAGE",
                    e
                )
            }
        }
    }

    object Holder {
        val hold = LanguageManager()
    }

    companion object {

        const val DEFAULT_LANGUAGE = "en"

        const val LANGUAGE_CONFIG_NAME = "dhu_language/%s.json"

        private val instance: LanguageManager = Holder.hold

        fun getInstance(): LanguageManager = instance

    }


}
