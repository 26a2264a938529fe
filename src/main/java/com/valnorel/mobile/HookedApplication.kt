/*
 * Sets up process-wide services when the application starts. onCreate() calls init(), which first
 * publishes this object as the shared instance and then prepares the cache, the crash handler, the
 * native libraries, the share SDK, the analytics channel, the share platforms and the database, in
 * that order. Other classes read the context through the companion's instance.
 */
package com.valnorel.mobile

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.FileUtil
import com.meituan.android.walle.WalleChannelReader
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI

import kotlin.properties.Delegates

open class HookedApplication : Application() {

    companion object {
        @get:JvmName("instanceContext")
        var instance: Context by Delegates.notNull()
        fun getInstance(): Context = instance
    }

    override fun onCreate() {
        super.onCreate()

        init()
    }

    fun init() {
        // Assigned first so that anything reading instance during the later steps finds it set.
        instance = this
        FileUtil.createAppCache()
        CrashHandler.getInstance().init(this)
        loadJni()
        UMShareAPI.get(this)
        setUmengChannel()
        addSharePlatfrom()
        DbHelper.initDatabase(this)
    }

    fun setUmengChannel() {
        val channel = WalleChannelReader.getChannel(this)
        val config = MobclickAgent.UMAnalyticsConfig(this, Const.UMENG_APP_KEY, channel)
        MobclickAgent.startWithConfigure(config)
        // The channel read from the package may be null or empty; it is logged only when it has
        // text.
        if (!TextUtils.isEmpty(channel)) {
            Log.i("channel", channel)
        }
    }

    fun addSharePlatfrom() {

        PlatformConfig.setWeixin(Const.WX_APP_ID, Const.WX_APP_KEY)
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_ID", "YOUR_WEIBO_APP_SECRET", "http://sns.whalecloud.com")
        PlatformConfig.setSinaWeibo(Const.WB_APP_ID, Const.WB_APP_KEY, Const.WB_REDIRECT_URL)
    }


    /**
     * Both libraries are loaded in one try block, so if the first one fails to load, the second is
     * never attempted.
     */
    fun loadJni() {
        try {
            System.loadLibrary("blurlib")
            System.loadLibrary("weibosdkcore")
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
        }

    }
}
