/*
 * Turns touch events into sideways scrolls of one row view. onInterceptTouchEvent picks the row on
 * a down and claims the gesture once a horizontal drag starts. onTouchEvent then moves the row
 * and, on release, chooses open or closed. slideTo animates to that position and finishSlide
 * reports the outcome through the callback. targetView, dragging, animator and the velocity
 * tracker are shared across these calls and reset as each gesture ends.
 */
package com.valnorel.mobile.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

/**
 * Slides a RecyclerView row sideways (by scrolling the row view) to reveal the button behind its
 * right edge, at most callback.getHorizontalRange wide. Only one row is open at a time; while a
 * row is open, a touch on its revealed part goes to the row, any other touch closes it.
 */
class ItemSlideHelper(context: Context, private val callback: Callback) : RecyclerView.OnItemTouchListener {

    /**
     * findTargetView picks the row under a down, getChildViewHolder and getHorizontalRange give
     * its open width, and open or close is called after each slide settles.
     */
    interface Callback {
        fun getHorizontalRange(holder: RecyclerView.ViewHolder): Int
        fun getChildViewHolder(childView: View?): RecyclerView.ViewHolder?
        fun findTargetView(x: Float, y: Float): View?
        fun close(mTargetView: View?)
        fun open(mTargetView: View?)
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    /**
     * The row being dragged or left open; it is cleared when that row slides back to 0 or a
     * gesture ends with nothing open.
     */
    private var targetView: View? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    /**
     * Set only in onInterceptTouchEvent; onTouchEvent moves the row only while it is true.
     */
    private var dragging = false
    private var canScroll = true
    private var animator: ValueAnimator? = null
    private var velocityTracker: VelocityTracker? = null

    /** false turns sliding off (selection mode). */
    fun setCanScroll(b: Boolean) {
        canScroll = b
    }

    /** Closes the open row at once, if any. */
    fun close() {
        animator?.cancel()
        animator = null
        val view = targetView ?: return
        dragging = false
        if (view.scrollX != 0) {
            view.scrollTo(0, 0)
        }
        targetView = null
        callback.close(view)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val x = e.x
        val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                lastX = x
                dragging = false
                // A down during a running slide is claimed, and since dragging stays false the
                // rest of that gesture does nothing.
                if (animator?.isRunning == true) return true
                val open = targetView
                if (open != null && open.scrollX != 0) {
                    // A touch on the revealed button goes through; anything else only closes.
                    if (inRevealedPart(open, x, y)) return false
                    // Closes the open row with an animation and claims the gesture, so the tap
                    // does not reach the list.
                    slideTo(open, 0)
                    return true
                }
                targetView = if (canScroll) callback.findTargetView(x, y) else null
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = x - downX
                val dy = y - downY
                // A drag starts only when horizontal travel passes touch slop and exceeds vertical
                // travel; with slop 8, dx 20 and dy 5 start one, while dx 5 and dy 20 leave the
                // list to scroll.
                if (canScroll && targetView != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true
                    lastX = x
                    obtainTracker().addMovement(e)
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val open = targetView
                // An open row stays the target so the next down can test whether it landed on the
                // revealed part.
                if (open == null || open.scrollX == 0) targetView = null
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        val view = targetView
        // The tracker is still released at gesture end, because onInterceptTouchEvent may have fed
        // it movements.
        if (!dragging || view == null) {
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) releaseTracker()
            return
        }
        obtainTracker().addMovement(e)
        val range = range(view)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // A finger moving left by 10 px raises scrollX by 10, clamped to 0..range; with
                // range 200 and scrollX 195 the row stops at 200.
                val to = Math.max(0, Math.min(range, view.scrollX + (lastX - e.x).toInt()))
                view.scrollTo(to, 0)
                lastX = e.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val tracker = obtainTracker()
                tracker.computeCurrentVelocity(1000)
                val vx = tracker.xVelocity
                // A fast release on UP decides by direction, with a negative (leftward) vx opening
                // the row; otherwise the row opens if more than half is revealed, such as 120 of
                // 200.
                val open = if (e.actionMasked == MotionEvent.ACTION_UP && Math.abs(vx) > minFlingVelocity) {
                    vx < 0
                } else {
                    view.scrollX > range / 2
                }
                releaseTracker()
                slideTo(view, if (open) range else 0)
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    private fun range(view: View): Int {
        // If getChildViewHolder throws IllegalArgumentException, the range becomes 0 and the row
        // cannot open.
        val holder = try {
            callback.getChildViewHolder(view)
        } catch (e: IllegalArgumentException) {
            null
        }
        return if (holder == null) 0 else Math.max(0, callback.getHorizontalRange(holder))
    }

    /** Whether (x, y), in RecyclerView coordinates, falls on the part revealed at the right. */
    private fun inRevealedPart(view: View, x: Float, y: Float): Boolean {
        // The row's visible right edge moves left by scrollX; with left 0, width 400 and scrollX
        // 150, the revealed part spans x 250 to 400.
        val left = view.left + view.width - view.scrollX
        return x >= left && x <= view.right && y >= view.top && y <= view.bottom
    }

    private fun slideTo(view: View, to: Int) {
        animator?.cancel()
        val from = view.scrollX
        if (from == to) {
            finishSlide(view, to)
            return
        }
        val anim = ValueAnimator.ofInt(from, to)
        anim.duration = 200
        anim.addUpdateListener { view.scrollTo(it.animatedValue as Int, 0) }
        anim.addListener(object : AnimatorListenerAdapter() {
            // onAnimationEnd also runs after a cancel, so this flag stops a replaced slide from
            // reporting open or close.
            private var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // The field is cleared only if no newer slide has replaced this animator.
                if (animator === anim) animator = null
                if (!cancelled) finishSlide(view, to)
            }
        })
        animator = anim
        anim.start()
    }

    private fun finishSlide(view: View, to: Int) {
        if (to == 0) {
            // targetView is left alone if another row has become the target in the meantime.
            if (targetView === view) targetView = null
            callback.close(view)
        } else {
            callback.open(view)
        }
    }

    private fun obtainTracker(): VelocityTracker {
        // One tracker is obtained lazily per gesture and reused until releaseTracker recycles it.
        return velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
    }

    private fun releaseTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }
}
