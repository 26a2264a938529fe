/*
 * Reports whether the device has a connected active network, read from the application's
 * ConnectivityManager; a missing service or no active network gives false.
 */
package com.valnorel.mobile.util

import android.content.Context
import android.net.ConnectivityManager
import com.valnorel.mobile.HookedApplication

object NetworkUtil {

    /** True when there is a connected active network. */
    fun isNetAvailable(): Boolean {
        val cm = HookedApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo
        return info != null && info.isConnected
    }
}
