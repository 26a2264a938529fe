/*
 * STAND-IN for com.umeng.socialize.bean.SHARE_MEDIA of the Umeng share SDK, which no package
 * registry serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize.bean

/** Share targets. The app offers WEIXIN and WEIXIN_CIRCLE; the others are here for name mapping. */
enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    WEIXIN_FAVORITE,
    SINA,
    QQ,
    QZONE
}
