/*
 * Extension helpers convert between JSON object text and maps, and between underscore and
 * camel-case names by regex replacement; JSON errors are logged as warnings instead of thrown.
 */
@file:JvmName("CodeUtils")

package com.dh.ulibrary.common.utils

import android.text.TextUtils
import com.dh.ulibrary.internal.log.LogUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

fun String.json2MapSafety(): Map<String, Any?> {
    val map: MutableMap<String, Any?> = HashMap()
    if (TextUtils.isEmpty(this)) {
        return map
    }
    try {
        // Only top-level keys are copied, so nested objects stay as org.json values, and empty or
        // malformed text yields an empty map.
        val jsonObject = JSONObject(this)
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = jsonObject.opt(key)
        }

    } catch (e: JSONException) {
        LogUtils.w("json2MapSafety error", e)
    }
    return map
}

fun Map<String, Any>.map2JsonSafety(): String {
    val jsonObject = JSONObject()
    try {
        for (entry in this) {
            // Entries put before a failing value stay in the output.
            jsonObject.putOpt(entry.key, entry.value)
        }
    } catch (e: JSONException) {
        LogUtils.w("json2MapSafety error", e)
    }
    return jsonObject.toString()
}

/**
 * 下划线转驼峰
 *
 * @return String
 */
fun String.lineToHump(): String {
    // Example: "user_name" becomes "userName"; since \w also matches an underscore, "a__b" becomes
    // "a_b".
    val matcher = Pattern.compile("_(\\w)").matcher(this)
    val sb = StringBuffer()
    while (matcher.find()) {
        val group = matcher.group(1) ?: continue
        matcher.appendReplacement(sb, group.uppercase(Locale.ROOT))
    }
    matcher.appendTail(sb)
    return sb.toString()
}

/**
 * 驼峰转下划线
 *
 * @return String
 */
fun String.humpToLine(): String {
    // Only ASCII capitals match, so "userName" becomes "user_name" and a leading capital gives a
    // leading underscore.
    val matcher = Pattern.compile("[A-Z]").matcher(this)
    val sb = StringBuffer()
    while (matcher.find()) {
        val group = matcher.group(0) ?: continue
        matcher.appendReplacement(
            sb,
            "_" + group.lowercase(Locale.ROOT)
        )
    }
    matcher.appendTail(sb)
    return sb.toString()
}
