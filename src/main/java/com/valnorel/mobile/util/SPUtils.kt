/*
 * Wraps one private preferences file, with one key constant per stored value. Values are read by
 * the type of the default and written by the runtime type of the value. remove and contains act on
 * single keys. Writes use apply, so the in-memory values change at once while the disk write
 * happens later.
 */
package com.valnorel.mobile.util

import android.content.Context
import android.content.SharedPreferences
import com.valnorel.mobile.HookedApplication

/**
 * The app's SharedPreferences. get() returns a value of the default's type (String, Int, Long,
 * Boolean or Float); it is also the operator form SPUtils[key, default].
 */
object SPUtils {

    /**
     * Renaming this file would leave all previously saved values unread.
     */
    private const val FILE_NAME = "valnorel_prefs"

    const val LOGINSTATE = "loginstate"
    /**
     * ApiServiceUtil's interceptor writes this key from Set-Cookie headers and sends it back as
     * the Cookie header.
     */
    const val COOKIE = "cookie"
    const val USERINFO = "userinfo"
    const val USERID = "userid"
    const val NEXTSTEPKEY = "nextstepkey"
    const val ICON_MODIFYTIME = "icon_modifytime"
    const val LOCAL_STORYID = "local_storyid"
    const val LOCAL_CHAPTERID = "local_chapterid"
    const val LOCAL_TITLE = "local_title"
    const val LOCAL_AUTHOR = "local_author"
    const val LOCAL_COVER = "local_cover"
    const val LAST_CHAPTER_ID = "last_chapter_id"
    const val LAST_CLICK_STORY_ID = "last_click_story_id"
    const val LAST_POSITION = "last_position"
    const val LAST_STORYNAME = "last_storyname"
    const val LAST_STORY_EPISODE = "last_story_episode"
    const val CURREADLIST = "curreadlist"
    const val DOWNLOAD_ID = "download_id"
    const val SPEED = "speed"
    const val CATEGORY = "category"
    const val MOBILE = "mobile"
    const val STARTTIME = "starttime"
    const val SHARE_CHAPTERID = "share_chapterid"
    const val COUNTDOWN = "countdown"
    const val FIRST = "first"
    const val FIRST_ENTER = "first_enter"
    const val FIRST_ADD = "first_add"
    const val FIRST_CHAPTERS = "first_chapters"
    const val FIRST_WRITE = "first_write"
    const val FIRST_SUBMIT = "first_submit"

    /** Looked up on each call, so a new HookedApplication.instance is always used. */
    private val sp: SharedPreferences
        get() = HookedApplication.instance.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    operator fun get(key: String, default: Any): Any {
        // The branch is chosen by the default's type, so reading a key saved as a Long with an Int
        // default makes SharedPreferences throw ClassCastException, and a default of any other
        // type is returned unchanged.
        return when (default) {
            is String -> sp.getString(key, default) ?: default
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Float -> sp.getFloat(key, default)
            else -> default
        }
    }

    /** A null value removes the key. */
    fun put(key: String, value: Any?) {
        val editor = sp.edit()
        // A type not listed here, such as the Double 1.5, is stored as its text "1.5" and can be
        // read back only with a String default.
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply does not report failure, so a failed disk write goes unnoticed by the caller.
        editor.apply()
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    fun contains(key: String): Boolean {
        return sp.contains(key)
    }
}
