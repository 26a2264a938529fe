/*
 * STAND-IN for com.umeng.socialize.ShareAction of the Umeng share SDK, which no package registry
 * serves. Written from this app's callers only; it is not the vendor's code.
 *
 * No sharing service is rebuilt. open() behaves as on a phone without WeChat: on the main thread it
 * calls the listener's onStart, then onError with the first platform of the display list and
 * Throwable("no share client installed"). So a share never succeeds, and TimerActivity's wait stays.
 */
package com.umeng.socialize

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

/** Builder of one share: what to share, which platforms to offer, and who hears the outcome. */
class ShareAction(private val activity: Activity) {
    private var text: String? = null
    private var media: UMWeb? = null
    private var platforms: List<SHARE_MEDIA> = emptyList()
    private var listener: UMShareListener? = null

    fun withText(text: String?): ShareAction {
        this.text = text
        return this
    }

    fun setDisplayList(vararg list: SHARE_MEDIA): ShareAction {
        platforms = list.toList()
        return this
    }

    fun setCallback(listener: UMShareListener?): ShareAction {
        this.listener = listener
        return this
    }

    fun withMedia(web: UMWeb?): ShareAction {
        media = web
        return this
    }

    fun open() {
        val callback = listener ?: return
        // With no platform to offer there is nothing to report.
        val platform = platforms.firstOrNull() ?: return
        Handler(Looper.getMainLooper()).post {
            callback.onStart(platform)
            callback.onError(platform, Throwable("no share client installed"))
        }
    }
}
