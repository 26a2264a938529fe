package com.valnorel.mobile.util

import android.os.Handler
import android.os.Looper

/**
 * Calls listener.onTimer() on the main thread every period ms while running. The first tick
 * comes one period after restart().
 *
 * A new timer is neither running nor paused; restart() starts it. pause() marks a running timer
 * as paused (isPause), stop() leaves it neither running nor paused.
 */
class UITimer(private val period: Int, private val listener: OnUITimer) {

    interface OnUITimer {
        fun onTimer()
    }

    var isRunning = false
        private set
    var isPause = false
        private set

    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            if (!isRunning) return
            listener.onTimer()
            // The listener may have paused or stopped the timer.
            if (isRunning) {
                handler.postDelayed(this, period.toLong())
            }
        }
    }

    /** Starts ticking, from new, paused or stopped. */
    fun restart() {
        handler.removeCallbacks(tick)
        isRunning = true
        isPause = false
        handler.postDelayed(tick, period.toLong())
    }

    fun pause() {
        handler.removeCallbacks(tick)
        if (isRunning) {
            isPause = true
        }
        isRunning = false
    }

    fun stop() {
        handler.removeCallbacks(tick)
        isRunning = false
        isPause = false
    }
}
