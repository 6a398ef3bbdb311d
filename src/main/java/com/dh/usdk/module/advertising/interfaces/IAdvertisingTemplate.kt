/*
 * Contract every ad plugin implements: AdvertisingModule passes the raw JSON params string
 * straight to these methods, which may throw JSONException.
 */
package com.dh.usdk.module.advertising.interfaces

import com.dh.usdk.core.internal.interfaces.module.IPlugin
import org.json.JSONException

interface IAdvertisingTemplate : IPlugin {
    @Throws(JSONException::class)
    fun showAd(params: String)

    @Throws(JSONException::class)
    fun addAd(params: String)

    @Throws(JSONException::class)
    fun deleteAd(params: String)

    @Throws(JSONException::class)
    fun hideAd(params: String)
}
