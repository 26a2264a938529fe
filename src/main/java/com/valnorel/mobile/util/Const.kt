package com.valnorel.mobile.util

/**
 * App-wide constants and run-time values.
 *
 * A class with a companion (not an object): the Java views call Const.Companion.getScreenWidth().
 */
class Const {

    companion object {

        /** Window size in px, set by MainActivity.initConst. */
        var screenWidth: Int = 0
        var screenHeight: Int = 0

        /** The category list as JSON, kept for this run (also saved under SPUtils.CATEGORY). */
        var CATEGORY: String = ""

        /* Story/chapter status; the same numbers as the server's "status". WRITING is client-only. */
        const val WRITING = 0
        const val CHECKING = 1
        const val SUBMITED = 2
        const val UNPASS = 3
        const val REMOVED = 4

        /* Intent "from" codes: distinct, never -1 (the "no from" default), FROM_CATEGORY not 0. */
        const val FROM_CATEGORY = 1
        const val FROM_LIBRARY = 2
        const val FROM_LOGIN = 3
        const val FROM_LOGINOUT = 4
        const val FROM_READSTORY = 5
        const val FROM_SERIES = 6
        const val FROM_SUBMIT = 7
        const val FROM_EDIT = 8

        /**
         * The one server setting: every URL below is built from it, and ApiServiceUtil uses it as
         * Retrofit's base URL. The default points at a server on this machine. Must end with "/".
         */
        var BASE_URL: String = "http://localhost:8080/"

        /** Base for covers and role images; followed by a relative path like "2017/07/x.jpg". */
        val IMGBAEURL: String
            get() = BASE_URL + "img/"
        /** Base for avatar thumbnails; followed by UserInfo.photo. */
        val IMGURL_SMALL: String
            get() = BASE_URL + "img/"
        /** Base for the guide GIFs; followed by the androidGuide1/androidGuide2 file name. */
        val GUIDEIMG_URL: String
            get() = BASE_URL + "guide/"
        /** Share page; followed by the chapter id. */
        val SHARE_URL: String
            get() = BASE_URL + "share/"
        /** Help page, opened in WebviewActivity. */
        val HELP_URL: String
            get() = BASE_URL + "help"

        /**
         * Time token of the guide GIFs bundled with the app. The server's guide file names are
         * expected as "androidGuide_<n>_<yyyyMMdd>_v<version>.<ext>", for example
         * "androidGuide_1_20170901_v010000.gif" (version 1.0.0, two digits per part): the third
         * "_" piece is compared with this value, and the server guide is shown only when it
         * differs (and the version matches the app's).
         */
        const val GUIDEGIF_TIME = "20170801"

        /* SDK keys: empty placeholders, no account exists. */
        const val UMENG_APP_KEY = ""
        const val WX_APP_ID = ""
        const val WX_APP_KEY = ""
        const val WB_APP_ID = ""
        const val WB_APP_KEY = ""
        const val WB_REDIRECT_URL = ""
    }
}
