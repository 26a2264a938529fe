/*
 * STAND-IN for com.umeng.socialize.bean.SHARE_MEDIA of the Umeng share SDK, which no package
 * registry serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize.bean

/** Share targets the app names. */
enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA
}
