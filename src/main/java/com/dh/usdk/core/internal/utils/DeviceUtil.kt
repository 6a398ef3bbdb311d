/*
 * Gathers device, network and install values. Every String accessor returns a non-null value, so
 * callers need no null checks. Values come from the platform (Settings, Build, PackageManager,
 * ConnectivityManager), from the defence module through USdkSurface, and from ParameterManager's
 * shared map. DeviceUtilForUnity reaches these methods by name through reflection, so renaming one
 * or changing its parameters changes what the game can call.
 */
package com.dh.usdk.core.internal.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import com.dh.ulibrary.internal.data.DataUtils
import com.dh.usdk.core.internal.USdkSurface

/**
 * Device and install values. Where this device or the services the SDK holds have no such value,
 * the answer is "".
 */
object DeviceUtil {

    /** Needs READ_PRIVILEGED_PHONE_STATE, which a game does not get: "". */
    @JvmStatic
    fun getIMEI(context: Context): String = ""

    /**
     * A null answer from the content resolver becomes an empty string.
     */
    @JvmStatic
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The defence module's device id. */
    @JvmStatic
    fun getShuMeiDroidHangID(): String = USdkSurface.instance.callInternalFuncName("defence", "getId", "") ?: ""

    /** Apps have no access to the hardware address since Android 6: "". */
    @JvmStatic
    fun getMacAddress(context: Context): String = ""

    /**
     * Build fields are fixed for the device build and need no permission to read.
     */
    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL ?: ""

    @JvmStatic
    fun getDeviceName(): String = Build.DEVICE ?: ""

    /**
     * This is the user-visible release string, not the API level number.
     */
    @JvmStatic
    fun getOS(): String = Build.VERSION.RELEASE ?: ""

    /** ConnectivityManager's type of the active network, -1 with none. */
    @JvmStatic
    fun getNetworkType(context: Context): Int {
        // The nullable cast turns a missing service into -1, and activeNetworkInfo is null when
        // offline, which also gives -1. Otherwise the result is a ConnectivityManager TYPE_
        // constant such as TYPE_WIFI or TYPE_MOBILE. Reading the active network needs the
        // ACCESS_NETWORK_STATE permission.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.type ?: -1
    }

    /** Needs Google Play services, which the SDK does not hold: "". */
    @JvmStatic
    fun getGoogleAdvertisingID(context: Context): String = ""

    /** An iOS value: "" on Android. */
    @JvmStatic
    fun getIDfv(): String = ""

    /** Stored by AppflyerPlugin once AppsFlyer has started. */
    @JvmStatic
    fun getAppflyerID(): String = DataUtils.getValue("appflyer_id")?.toString() ?: ""

    /** AppsFlyer's copy of the advertising id, which needs Google Play services: "". */
    @JvmStatic
    fun getAppflyerADID(): String = ""

    /** Needs Firebase messaging, which the SDK does not hold: "". */
    @JvmStatic
    fun getGoogleDeviceToken(context: Context): String = ""

    /** Set through event_setOaid on the plugins only: "". */
    @JvmStatic
    fun getOAId(): String = ""

    /**
     * Reads the app's own package info; versionName can be null when the manifest sets none, and
     * that gives an empty string.
     */
    @JvmStatic
    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Always the literal android, with no lookup.
     */
    @JvmStatic
    fun getPlatFrom(): String = "android"
}
