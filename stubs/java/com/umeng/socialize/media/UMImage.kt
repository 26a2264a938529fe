/*
 * STAND-IN for com.umeng.socialize.media.UMImage of the Umeng share SDK, which no package registry
 * serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize.media

import android.content.Context

/** A share thumbnail given as a drawable/mipmap resource id. */
class UMImage(context: Context, val resId: Int) {
    private val context: Context = context.applicationContext ?: context
}
