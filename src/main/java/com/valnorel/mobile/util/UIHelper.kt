package com.valnorel.mobile.util

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the MainActivity (weakly) so TypesActivity can put fragments into it.
 */
object UIHelper {

    private var activity: WeakReference<Activity>? = null

    fun init(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /** The activity given to init(), or null once it is gone. */
    fun getInstance(): Activity? {
        return activity?.get()
    }
}
