/*
 * STAND-IN for com.umeng.socialize.UMShareListener of the Umeng share SDK, which no package registry
 * serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize

import com.umeng.socialize.bean.SHARE_MEDIA

/** Callbacks of one share; the signatures are the ones TimerActivity overrides. */
interface UMShareListener {
    fun onStart(platform: SHARE_MEDIA)

    fun onResult(platform: SHARE_MEDIA)

    fun onError(platform: SHARE_MEDIA, t: Throwable?)

    fun onCancel(platform: SHARE_MEDIA)
}
