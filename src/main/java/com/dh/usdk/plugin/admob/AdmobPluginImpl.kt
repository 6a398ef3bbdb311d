/*
 * Bridges the SDK's advertising template to Google Mobile Ads for banner and rewarded ads. It also
 * runs the consent form and passes the user's choice to IronSource and Vungle, and forwards resume
 * and pause to IronSource. Requests arrive as JSON strings. addAd loads a rewarded ad into a map
 * keyed by ad unit id, or creates the single banner container. showAd, hideAd and deleteAd then
 * act on that state, and every rewarded callback is reported through AdCallback and EventLogUtil.
 * The shared singleton must get setPluginName before any rewarded callback builds its reply, and
 * an ad must be added before it can be shown.
 */
package com.dh.usdk.plugin.admob

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.advertising.interfaces.IAdvertisingTemplate
import com.dh.usdk.module.advertising.internal.AdCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.ironsource.mediationsdk.IronSource
import com.vungle.warren.Vungle
import org.json.JSONObject
import java.util.UUID

class AdmobPluginImpl : LifecycleObserver(), IAdvertisingTemplate {
    private lateinit var pluginName: String
    /**
     * Loaded rewarded ads keyed by ad unit id. An entry is dropped when loading fails, when the ad
     * is dismissed or fails to show, or on deleteAd, so each loaded ad can be shown at most once
     * before addAd must run again.
     */
    private val  mRewardedAdMap = mutableMapOf<String,RewardedAd>()
    /**
     * At most one banner container exists at a time; deleteAd nulls it so the next banner addAd
     * creates a new one.
     */
    private var adViewContainer: AdBannerViewContainer? = null

    init {
        // Registering here makes every constructed instance, not only the singleton, receive the
        // lifecycle callbacks such as onResume and onPause.
        LifecycleManager.instance.registerObserver(this)
    }

    /**
     * Reading the lateinit name before setPluginName has run throws
     * UninitializedPropertyAccessException.
     */
    fun getPluginName(): String {
        return pluginName
    }

    override fun onCreate(activity: Activity) {
        super.onCreate(activity)
    }

    /**
     * 初始化插件
     * @param success 初始化成功回调
     * @param failed 初始化失败回调
     */
    override fun init(
        success: () -> Unit,
        failed: (exception: InitException) -> Unit
    ) {
        LogUtils.d("AdmobPluginImpl:init")
        MobileAds.initialize(UsdkInfoManager.instance.activity) { initializationStatus: InitializationStatus ->
            LogUtils.d("AdmobPluginImpl:init")
            // Calling the template's init inside the MobileAds completion listener means success
            // or failure is reported only after Mobile Ads has finished initializing.
            super.init(success,failed)
        }
    }
    private fun loadForm() {
        val activity = UsdkInfoManager.instance.activity
        // Asks the consent SDK to treat the user as not under the age of consent.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        val consentInformation: ConsentInformation =
            UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(activity, params, {
            // Consent info updated; request it again and load the form if one is available
            consentInformation.requestConsentInfoUpdate(activity, params, {
                // The form is loaded only when the consent SDK reports that one exists for this
                // user.
                if (consentInformation.isConsentFormAvailable) {
                    loadForm(
                        activity,
                        consentInformation
                    )
                }
            }, { formError ->
                // Handle the error during the second consent info update.
                LogUtils.d("Handle the error" + formError.message)
            })
        }, { formError ->
            // Handle the error during consent info update.
            LogUtils.d("Handle the error" + formError.message)
        })
    }
    /**
     * Loads the consent form, but shows it only while the status is REQUIRED. A later reload
     * therefore loads without showing once the user has answered.
     */
    private fun loadForm(activity: Activity, consentInformation: ConsentInformation) {
        UserMessagingPlatform.loadConsentForm(activity, {consentForm ->
            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                consentForm.show(activity) { loadAndShowError ->
                    // OBTAINED only says that the user chose; the choice itself is purpose 1 of the
                    // TCF consent string that the form stores in the default preferences.
                    val consented = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString("IABTCF_PurposeConsents", "")?.startsWith("1") == true
                    // The partners are opted in only when the status is OBTAINED and the stored
                    // consents string begins with "1". For example, "1011" opts in, while an empty
                    // or missing value opts out.
                    if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED && consented) {
                        IronSource.setConsent(true)
                        IronSource.setMetaData("do_not_sell", "true")
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
                        Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
                    } else if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED
                        || consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                        // Reached for NOT_REQUIRED, or for OBTAINED without purpose 1 consent. Any
                        // other status after the form closes leaves the partner settings
                        // unchanged.
                        IronSource.setConsent(false)
                        IronSource.setMetaData("do_not_sell", "true")
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0")
                        Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT)
                    }
                    // Handle dismissal by reloading form
                    loadForm(activity, consentInformation)
                }
            }
        }, {formError ->
            LogUtils.d("Handle the error" + formError.getMessage())
        })
    }
    /**
     * 获取插件版本号
     * @return 插件版本号
     */
    override fun getPluginVersion(): String = "1.1.2"

    /**
     * 获取渠道SDK版本号
     * @return 渠道SDK版本号
     */
    override fun getChannelVersion(): String = "21.3.0"

    /**
     * 添加广告
     * @param params 广告数据
     */
    override fun addAd(params: String) {
        LogUtils.d("AdmobPluginImpl:addAd")
        val json= JSONObject(params)
        val advertisingType= json.optString("advertising_type")
        // The advertising type is read with optString, so a missing type yields an empty string
        // and the call does nothing.
        if("banner" == advertisingType){
            val bundle = Bundle()
            val bannerId=json.optString("advertising_id")
            EventLogUtil.reportEventPoint(1,bannerId)
            bundle.putString("ad_id",bannerId)
            // While a container exists, a further banner addAd is ignored, even one carrying a
            // different advertising_id.
            if (adViewContainer == null) {
                adViewContainer = AdBannerViewContainer(UsdkInfoManager.instance.activity, bundle)
            }
        }else if("reward" == advertisingType){
            val adRequest = AdRequest.Builder().build()
            val adId=json.optString("advertising_id")
            EventLogUtil.reportEventPoint(1,adId)
            RewardedAd.load(UsdkInfoManager.instance.activity,adId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtils.d( adError.toString())
                    // The failure path removes by the requested id, while the success path stores
                    // under the loaded ad's own unit id. showAd looks up by advertising_id, so
                    // that id must equal the unit id the ad reports.
                    mRewardedAdMap.remove(adId)
                    val rewardBackJson=getRewardBackJson(adId)
                    rewardBackJson.put("err_msg",adError.toString())
                    EventLogUtil.reportEventPoint(9,adId)
                    // Failure is signalled by passing -1 with an err_msg field, whereas the
                    // success call below passes no code.
                    AdCallback.onAdLoaded(rewardBackJson, -1)
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    LogUtils.d("Ad was loaded.")
                    val key=rewardedAd.adUnitId
                    // Loading the same unit again replaces the earlier ad in the map.
                    mRewardedAdMap[key] = rewardedAd
                    EventLogUtil.reportEventPoint(2,key)
                    AdCallback.onAdLoaded(getRewardBackJson(key))
                    // Attached once per loaded ad, so each paid event from it sends one revenue
                    // record.
                    rewardedAd.setOnPaidEventListener { adValue: AdValue ->
                        val valueMicros = adValue.valueMicros / 1000000f
                        val currencyCode = adValue.currencyCode
                        val precisionType = adValue.precisionType
                        // With no adapter info, the four ad source values are null. Android's
                        // JSONObject.put with a null value leaves the key out of the record.
                        val loadedAdapterResponseInfo = rewardedAd.responseInfo.loadedAdapterResponseInfo
                        val adSourceName = loadedAdapterResponseInfo?.adSourceName
                        val adSourceId = loadedAdapterResponseInfo?.adSourceId
                        val adSourceInstanceName = loadedAdapterResponseInfo?.adSourceInstanceName
                        val adSourceInstanceId = loadedAdapterResponseInfo?.adSourceInstanceId


                        val jsonObject = JSONObject().apply {
                            put("valueMicros", valueMicros)
                            put("currencyCode", currencyCode)
                            put("precision", precisionType)
                            put("adUnitId", key)
                            put("adSourceName", adSourceName)
                            put("adSourceId", adSourceId)
                            put("adSourceInstanceName", adSourceInstanceName)
                            put("adSourceInstanceId", adSourceInstanceId)

                            val extraObject = JSONObject().apply {
                                // Each revenue record gets a fresh action id, so two records never
                                // share one.
                                put("action_id", getUUID())
                            }
                            put("extra", extraObject)
                        }
                        EventLogUtil.reportRevenueInfo(jsonObject.toString())
                    }
                }
            })
        }
    }

    private fun getUUID():String{
        // Builds the current epoch milliseconds, a dash and a random UUID, giving a value of the
        // form "<millis>-<uuid>".
        return System.currentTimeMillis().toString()+"-" +UUID.randomUUID()
    }
    /**
     * 显示广告
     * @param params 广告数据,key:advertising_id(广告ID) advertising_type(广告类型)
     */
    override fun showAd(params: String) {
        LogUtils.d("AdmobPluginImpl:showAd")
        val json=JSONObject(params)
        val adId=json.optString("advertising_id")
        val buttonId=json.optString("button_id")
        EventLogUtil.reportEventPoint(4,adId,buttonId)
        // Unlike addAd, this uses getString, so a request without advertising_type throws
        // JSONException.
        val advertisingType=json.getString("advertising_type")
        if("banner" == advertisingType){
            // The banner has no per-id lookup; whichever container addAd created is started.
            adViewContainer?.onStart()
        }else if("reward" == advertisingType){
            // The callback closes over the requested adId, so every reply reports the id the
            // caller passed. If no ad is stored under that id, the safe call skips it.
            mRewardedAdMap[adId]?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdImpression() {
                    AdCallback.onAdImpression(getRewardBackJson(adId))
                    EventLogUtil.reportEventPoint(3,adId)
                    LogUtils.d("AdmobPluginImpl:Ad recorded an impression.")
                }

                override fun onAdShowedFullScreenContent() {
                    AdCallback.onAdOpened(getRewardBackJson(adId))
                    EventLogUtil.reportEventPoint(5,adId)
                    LogUtils.d("AdmobPluginImpl:Ad showed fullscreen content.")
                }

                override fun onAdDismissedFullScreenContent() {

                    AdCallback.onAdClosed(getRewardBackJson(adId))
                    LogUtils.d("AdmobPluginImpl:Ad dismissed fullscreen content.")
                    EventLogUtil.reportEventPoint(7,adId)
                    // Removing on dismissal means a second showAd for the same id takes the
                    // not-ready path until addAd loads it again.
                    mRewardedAdMap.remove(adId)

                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtils.d("AdmobPluginImpl:Ad failed to show fullscreen content.")

                    AdCallback.onAdClosed(getRewardBackJson(adId))
                    // A failed show is reported to the caller as a close and discards the ad.
                    mRewardedAdMap.remove(adId)
                }

                override fun onAdClicked() {
                    LogUtils.d("AdmobPluginImpl:Ad was clicked.")
                    EventLogUtil.reportEventPoint(6,adId)
                    AdCallback.onAdClicked(getRewardBackJson(adId))
                }

            })
            if (mRewardedAdMap[adId] != null) {
                LogUtils.d("mRewardedAdMap show address=" +mRewardedAdMap[adId].toString())
                mRewardedAdMap[adId]?.show(UsdkInfoManager.instance.activity
                ) { rewardItem: RewardItem ->
                    LogUtils.d("AdmobPluginImpl:Ad onEarnedReward,amount=" +rewardItem.amount+" type="+rewardItem.type)
                    AdCallback.onEarnedReward(getRewardBackJson(adId))
                    EventLogUtil.reportEventPoint(8,adId)
                }
            } else {
                LogUtils.d("The rewarded ad wasn't ready yet.")
                val rewardBackJson=getRewardBackJson(adId)
                rewardBackJson.put("err_msg","The rewarded ad wasn't ready yet.")
                // The not-ready case answers through onAdOpened with -1 and an err_msg, rather
                // than through a separate error callback.
                AdCallback.onAdOpened(rewardBackJson, -1)
            }
        }
    }

    /**
     * 隐藏广告
     * @param params 广告数据,key:advertising_id(广告ID) advertising_type(广告类型)
     */
    override fun hideAd(params: String) {
        LogUtils.d("AdmobPluginImpl:hideAd")
        val json=JSONObject(params)
        val advertisingType=json.getString("advertising_type")
        if("banner" == advertisingType){
            // Only banners can be hidden; stopping the container keeps it for a later showAd.
            adViewContainer?.onStop()
        }else if("reward" == advertisingType){

        }
    }

    /**
     * 删除广告
     * @param params 广告数据,key:advertising_id(广告ID) advertising_type(广告类型)
     */
    override fun deleteAd(params: String) {
        LogUtils.d("AdmobPluginImpl:deleteAd")
        val json=JSONObject(params)
        val advertisingType=json.getString("advertising_type")
        if("banner" == advertisingType){
            // Destroying the container and clearing the field lets the next banner addAd build a
            // new one.
            adViewContainer?.onDestroy()
            adViewContainer = null
        }else if("reward" == advertisingType){
            // A missing advertising_id removes the entry keyed by the empty string, if any.
            mRewardedAdMap.remove(json.optString("advertising_id"))
        }
    }

    /**
     * Builds the reply shared by all rewarded callbacks. It reads the plugin name from the
     * singleton, not from this object, so setPluginName must have run on the singleton first.
     */
    fun getRewardBackJson(adId:String):JSONObject {
        val backJson= JSONObject()
        backJson.put("advertising_type", "reward")
        backJson.put("advertising_name", instance.getPluginName())
        backJson.put("advertising_id", adId)
        return backJson
    }

    /**
     * 请勿调用
     * 设置插件名称
     */
    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }


    override fun onResume() {
        super.onResume()
        LogUtils.d("Admob onResume")
        // Passes the current activity so IronSource follows the host's resume and pause.
        IronSource.onResume(UsdkInfoManager.instance.activity)
    }

    override fun onPause() {
        super.onPause()
        LogUtils.d("Admob onPause")
        IronSource.onPause(UsdkInfoManager.instance.activity)
    }

    /**
     * The nested object holds the single shared instance and is created on first access.
     */
    private object Holder {
        val holder: AdmobPluginImpl = AdmobPluginImpl()
    }

    companion object {
        /**
         * Exposed to Java as a static getter, so Java and Kotlin callers reach the same instance
         * that the init block registered.
         */
        @JvmStatic
        val instance: AdmobPluginImpl = Holder.holder
    }
}
