/*
 * STAND-IN for com.umeng.socialize.UMShareAPI of the Umeng share SDK, which no package registry
 * serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize

import android.content.Context
import android.content.Intent

/**
 * Entry point of the share service: one instance per process. No share client is ever started by
 * the stand-in, so there are no activity results to handle.
 */
class UMShareAPI private constructor(private val context: Context) {

    /** TimerActivity forwards its results here; nothing in the stand-in waits for one. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    companion object {
        @Volatile
        private var instance: UMShareAPI? = null

        @JvmStatic
        fun get(context: Context): UMShareAPI =
                instance ?: synchronized(this) {
                    instance ?: UMShareAPI(context.applicationContext ?: context).also { instance = it }
                }
    }
}
