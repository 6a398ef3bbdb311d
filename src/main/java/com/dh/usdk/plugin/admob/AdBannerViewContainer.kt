/*
 * Builds an AdMob banner when constructed, wraps it in a hidden top-centred FrameLayout and adds
 * that to the activity's decor view. onStart and onStop only switch the wrapper's visibility, with
 * isShowing keeping repeated calls from acting twice. onDestroy destroys the banner and detaches
 * the wrapper. Each ad event is logged, reported to EventLogUtil with an event number and the ad
 * unit id, and passed to AdCallback with JSON from getBackJson. Once an ad has loaded, paid events
 * are turned into revenue JSON. Without an activity or an "ad_id", no view is built and mRootView
 * stays null.
 */
package com.dh.usdk.plugin.admob

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.advertising.internal.AdCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import org.json.JSONObject

open class AdBannerViewContainer (
    var mActivity: Activity? = null,
    var bundle: Bundle
) {

    private var mRootView: ViewGroup? = null
    var isShowing = false
    var mAdId: String = ""
    init {
        addRootView()
    }

    private fun addRootView() {
        if (mActivity == null) {
            return
        }
        // A missing "ad_id" leaves mAdId as "" and no view is built.
        mAdId = bundle.getString("ad_id") ?: return
        val mAdView = AdView(UsdkInfoManager.instance.activity)
        mAdView.adSize = AdSize.BANNER
        mAdView.adUnitId = mAdId
        mAdView.adListener = object : AdListener() {
            override fun onAdClicked() { // Code to be executed when the user clicks on an ad.
                LogUtils.d("AdmobPluginImpl:onAdClicked")
                EventLogUtil.reportEventPoint(6, mAdId)
                AdCallback.onAdClicked(getBackJson())
            }

            override fun onAdClosed() {
                LogUtils.d("AdmobPluginImpl:onAdClosed")
                EventLogUtil.reportEventPoint(7, mAdId)
                AdCallback.onAdClosed(getBackJson())
            }

            override fun onAdFailedToLoad(adError: LoadAdError) { // Code to be executed when an ad request fails.
                LogUtils.d("AdmobPluginImpl:onAdFailedToLoad：")
                LogUtils.d("adError:" + adError.code + "msg:" + adError.message)
                EventLogUtil.reportEventPoint(9, mAdId)
                val failJson = getBackJson()
                failJson.put("err_msg", adError.toString())
                // A failed load goes through onAdLoaded with the error text added and -1 as the
                // second argument, while a successful load uses the one-argument form.
                AdCallback.onAdLoaded(failJson, -1)
            }

            override fun onAdImpression() {
                LogUtils.d("AdmobPluginImpl:onAdImpression")
                EventLogUtil.reportEventPoint(3, mAdId)
                AdCallback.onAdImpression(getBackJson())
            }

            override fun onAdLoaded() {
                AdCallback.onAdLoaded(getBackJson())
                LogUtils.d("AdmobPluginImpl:onAdLoaded")
                EventLogUtil.reportEventPoint(2, mAdId)
                // The paid-event listener is set only after a load succeeds, and is set again on
                // each later load.
                mAdView.onPaidEventListener = OnPaidEventListener { adValue ->
                    val valueMicros = adValue.valueMicros
                    val currencyCode = adValue.currencyCode
                    val precisionType = adValue.precisionType
                    val adUnitId = mAdView.adUnitId
                    // With no response info, the ad source fields are null, and org.json's put
                    // leaves keys with null values out of the revenue JSON.
                    val loadedAdapterResponseInfo = mAdView.responseInfo?.loadedAdapterResponseInfo
                    val adSourceName = loadedAdapterResponseInfo?.adSourceName
                    val adSourceId = loadedAdapterResponseInfo?.adSourceId
                    val adSourceInstanceName = loadedAdapterResponseInfo?.adSourceInstanceName
                    val adSourceInstanceId = loadedAdapterResponseInfo?.adSourceInstanceId
                    val json = JSONObject()
                    json.put("valueMicros", valueMicros)
                    json.put("currencyCode", currencyCode)
                    json.put("precision", precisionType)
                    json.put("adUnitId", adUnitId)
                    json.put("adSourceName", adSourceName)
                    json.put("adSourceId", adSourceId)
                    json.put("adSourceInstanceName", adSourceInstanceName)
                    json.put("adSourceInstanceId", adSourceInstanceId)
                    EventLogUtil.reportRevenueInfo(json.toString())
                }
            }

            override fun onAdOpened() {
                LogUtils.d("AdmobPluginImpl:onAdOpened")
                EventLogUtil.reportEventPoint(5, mAdId)
                AdCallback.onAdOpened(getBackJson())
            }
        }
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        val activity = UsdkInfoManager.instance.activity
        // wrapper 后展示位置控制
        val wrapper = FrameLayout(activity)
        val wrapperLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        wrapperLayoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        // The banner is child 0 of the wrapper, which onDestroy relies on to find and destroy it.
        wrapper.addView(mAdView, 0, wrapperLayoutParams)
        // The wrapper stays hidden until onStart makes it visible.
        wrapper.setVisibility(View.GONE)

        mRootView = wrapper
        // mActivity was checked for null at the start of this method.
        val decorView = mActivity!!.window.decorView as ViewGroup
        decorView.addView(mRootView)
    }

    fun onStart() {
        LogUtils.i("start activity:${System.identityHashCode(mActivity)}")
        if (mActivity == null) {
            return
        }
        LogUtils.i("start rootView:${System.identityHashCode(mRootView)}")
        if (mRootView == null) {
            return
        }
        if (isShowing) {
            return
        }
        // A second onStart while showing returns early, so visibility is set only once.
        mRootView?.visibility = View.VISIBLE
        isShowing = true
    }

    fun onStop() {
        if (!isShowing) {
            return
        }
        if (mRootView == null) {
            return
        }
        // isShowing is cleared before the parent check, so a wrapper that is no longer attached is
        // only marked as not showing.
        isShowing = false
        if (mRootView?.parent == null) {
            return
        }
        mRootView?.visibility = View.GONE

    }

    fun onDestroy() {
        if (mRootView == null) {
            return
        }
        isShowing = false
        // The banner is destroyed, not only detached, so its loading and refreshing stop.
        (mRootView?.getChildAt(0) as? AdView)?.destroy()
        // If the wrapper is already detached, the method returns here after destroying the banner,
        // and mRootView and mActivity are kept.
        if (mRootView?.parent == null) {
            return
        }
        val viewParent = mRootView?.parent as ViewGroup
        viewParent.removeView(mRootView)
        // With both references cleared, a later onStart returns at the activity check and
        // onDestroy at the root check.
        mRootView = null
        mActivity = null
    }

    fun getBackJson(): JSONObject {
        // A new object is built on each call, so adding "err_msg" for a failed load does not
        // change the JSON used for other events.
        val backJson = JSONObject()
        backJson.put("advertising_type", "banner")
        backJson.put("advertising_name", AdmobPluginImpl.instance.getPluginName())
        backJson.put("advertising_id", mAdId)
        return backJson
    }

}
