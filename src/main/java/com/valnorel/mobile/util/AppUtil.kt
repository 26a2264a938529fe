package com.valnorel.mobile.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.valnorel.mobile.HookedApplication

object AppUtil {

    /**
     * True when an activity of class cls is alive in one of the app's tasks: the class must
     * resolve to a declared activity, and a running task must hold it as its base or top activity.
     */
    fun isExsitActivity(cls: Class<*>): Boolean {
        val ctx = HookedApplication.instance
        val cmpName = Intent(ctx, cls).resolveActivity(ctx.packageManager) ?: return false
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        return try {
            @Suppress("DEPRECATION")
            am.getRunningTasks(10).orEmpty().any { it.baseActivity == cmpName || it.topActivity == cmpName }
        } catch (e: Exception) {
            false
        }
    }
}
