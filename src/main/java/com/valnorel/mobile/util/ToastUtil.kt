package com.valnorel.mobile.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.valnorel.mobile.HookedApplication

object ToastUtil {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Shows msg with the application context. duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG
     * (1). A call off the main thread is posted to it.
     */
    fun toast(msg: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (msg == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(HookedApplication.instance, msg, duration).show()
        } else {
            handler.post { Toast.makeText(HookedApplication.instance, msg, duration).show() }
        }
    }
}
