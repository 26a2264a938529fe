/*
 * STAND-IN for com.umeng.socialize.PlatformConfig of the Umeng share SDK, which no package registry
 * serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize

import com.umeng.socialize.bean.SHARE_MEDIA

/** Keeps the app id / key settings of the share platforms. A later call replaces an earlier one. */
object PlatformConfig {
    private val settings = HashMap<SHARE_MEDIA, Map<String, String>>()

    @JvmStatic
    fun setWeixin(appId: String, appKey: String) {
        val config = mapOf("appId" to appId, "appKey" to appKey)
        synchronized(settings) {
            settings[SHARE_MEDIA.WEIXIN] = config
            settings[SHARE_MEDIA.WEIXIN_CIRCLE] = config
        }
    }

    @JvmStatic
    fun setSinaWeibo(appId: String, appKey: String, redirectUrl: String) {
        synchronized(settings) {
            settings[SHARE_MEDIA.SINA] = mapOf("appId" to appId, "appKey" to appKey, "redirectUrl" to redirectUrl)
        }
    }
}
