/*
 * Function names that callers pass to AdvertisingModule and under which AdCallback reports
 * results.
 */
package com.dh.usdk.module.advertising.internal.constants

object FuncName {
    const val SHOW_AD = "showAd"
    const val ADD_AD = "addAd"
    const val HIDE_AD = "hideAd"
    const val DELETE_AD = "deleteAd"
}
