package com.valnorel.mobile.util

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.valnorel.mobile.HookedApplication

/**
 * Device and app facts, read from the platform through HookedApplication.instance.
 */
object PhoneUtil {

    val packageName: String
        get() = HookedApplication.instance.packageName

    /** The app's versionName, e.g. "1.0.0"; "1.0.0" if it cannot be read. */
    fun getAppVersion(): String {
        return try {
            val ctx = HookedApplication.instance
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /** The Wi-Fi MAC address ("" if unavailable; Android 6+ reports 02:00:00:00:00:00). */
    fun getMac(): String {
        return try {
            val wifi = HookedApplication.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            wifi?.connectionInfo?.macAddress ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE ?: ""
    }

    fun getBrand(): String {
        return Build.BRAND ?: ""
    }

    /** The mobile operator's name, "" when there is none. */
    fun getProvidersName(): String {
        return try {
            telephony()?.networkOperatorName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** TelephonyManager.getNetworkType() (NETWORK_TYPE_* number); 0 (unknown) if not readable. */
    fun getNetWorkTypeValue(): Int {
        return try {
            telephony()?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } catch (e: Exception) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
    }

    private fun telephony(): TelephonyManager? {
        return HookedApplication.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    }
}
