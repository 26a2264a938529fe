package com.valnorel.mobile.util

import com.umeng.socialize.bean.SHARE_MEDIA
import com.valnorel.mobile.HookedApplication

object StringUtil {

    private val PHONE = Regex("^1[3-9]\\d{9}$")
    private val SMSCODE = Regex("^\\d{4}$")
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")

    /** A mainland China mobile number: 11 digits starting with 13-19. */
    fun checkPhonevalide(mobile: String?): Boolean {
        return mobile != null && PHONE.matches(mobile.trim())
    }

    /** The four-digit code of the login screen. */
    fun checkSmscodevalide(code: String?): Boolean {
        return code != null && SMSCODE.matches(code)
    }

    fun checkEmailvalide(email: String?): Boolean {
        return email != null && EMAIL.matches(email.trim())
    }

    /**
     * Compares dotted versions part by part: >0 when v1 is newer, <0 when older, 0 when equal.
     * Anything from the first "-" on is ignored ("1.2.10-debug" counts as 1.2.10), as is a
     * non-numeric part (read as 0).
     */
    fun compare(v1: String, v2: String): Int {
        val a = v1.trim().split("-")[0].split(".")
        val b = v2.trim().split("-")[0].split(".")
        for (i in 0 until Math.max(a.size, b.size)) {
            val x = a.getOrNull(i)?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    /** True for an http or https URL, i.e. an image already on the server. */
    fun isServerPath(path: String?): Boolean {
        if (path == null) return false
        val p = path.trim().lowercase()
        return p.startsWith("http://") || p.startsWith("https://")
    }

    /** Reads an asset file as UTF-8 text. */
    fun readJsonFromAssets(name: String): String {
        return HookedApplication.instance.assets.open(name).use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Seconds as "mm:ss" (minutes go past 59 rather than adding hours); "00:00" at or below 0. */
    fun showTime(seconds: Long): String {
        val s = if (seconds < 0) 0 else seconds
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    /** The platform's Chinese name, for the share toasts. */
    fun convert2Name(platform: SHARE_MEDIA): String {
        return when (platform) {
            SHARE_MEDIA.WEIXIN -> "微信"
            SHARE_MEDIA.WEIXIN_CIRCLE -> "朋友圈"
            SHARE_MEDIA.SINA -> "新浪微博"
        }
    }
}
