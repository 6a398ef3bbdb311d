/*
 * Builds ad-click event payloads as JSON and forwards them, with ad revenue payloads, to
 * ULogUtils.sendReportEvent under fixed event names and codes.
 */
package com.dh.usdk.plugin.admob

import com.dh.usdk.core.internal.utils.ULogUtils
import org.json.JSONObject

object EventLogUtil {

  @JvmStatic
  fun reportEventInfo(json: String) {
      ULogUtils.sendReportEvent("event", "ad_click", "2100210044", json)
  }

  fun reportRevenueInfo(json: String) {
    ULogUtils.sendReportEvent("event", "ad_admob", "2100210046", json)
  }

  @JvmStatic
  fun reportEventPoint(actionType: Int, adId: String, buttonId: String = "") {
    val eventJson = JSONObject()
    eventJson.put("button_id", buttonId)
    eventJson.put("ad_type", "Admob")//模块
    eventJson.put("action_id", adId)//广告元素
    eventJson.put("action_type", actionType)
    reportEventInfo(eventJson.toString())
  }
}
