/*
 * Opens and closes the soft keyboard through the InputMethodManager taken from the application
 * instance, and reports whether the keyboard is showing by watching layout passes. The open and
 * close calls act on a given EditText. The visibility check compares the window's visible frame
 * with the decor view's full height.
 */
package com.valnorel.mobile.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.valnorel.mobile.HookedApplication

/**
 * 管理软件盘 工具类
 */
object KeyboardUtil {

    /**
     * 打开软键盘
     *
     * @param mEditText 输入框
     */
    fun openKeybord(mEditText: EditText) {
        // HookedApplication.instance must be set: a null result reaches the non-null cast and
        // throws.
        val imm = HookedApplication.instance?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)
        // Toggling after showSoftInput with SHOW_FORCED asks the manager a second time to bring
        // the keyboard up.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * 关闭软键盘
     *
     * @param mEditText 输入框
     */
    fun closeKeybord(mEditText: EditText) {
        val imm = HookedApplication.instance?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 sets no conditions on hiding. The token comes from the field's window, so the
        // field must be attached.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0)
    }

    interface KeyBoardListener {
        fun onSoftInputChange(isShow: Boolean)
    }

    /**
     * 添加软键盘显示状态监听
     */
    fun addOnSoftKeyBoardVisibleListener(activity: Activity, listener: KeyBoardListener?) {
        val decorView = activity.window.decorView
        // Runs on every global layout pass, so the listener can hear the same state many times.
        // This method does not remove the layout listener.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                decorView.getWindowVisibleDisplayFrame(rect)

                val displayHight = rect.bottom - rect.top
                val hight = decorView.height
                // The keyboard counts as shown when under 80% of the decor height is visible. For
                // example, a 1000 px frame in a 1920 px view gives 0.52, so it reports true.
                val  visible =  displayHight.toDouble() / hight < 0.8

                listener?.onSoftInputChange(visible)
            }
        })
    }

}
