/*
 * SMS-code login screen built on BaseActivity with a LoginPresenter. Tapping get-code sends the
 * phone text to presenter.getSmscode. Tapping login sends the phone and code text to
 * presenter.checkSmscode. The presenter answers through the ILoginView callbacks. A successful
 * code request starts a 60-second countdown that locks the get-code button. Phone or code errors
 * focus the matching field and set its error text. The keyboard is closed when the screen pauses.
 */
package com.valnorel.mobile.ui

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button

import com.valnorel.mobile.R
import com.valnorel.mobile.mvpview.ILoginView
import com.valnorel.mobile.presenters.LoginPresenter
import com.jakewharton.rxbinding.view.RxView

import java.util.concurrent.TimeUnit

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * 登录 第一步视图 :短信验证码登录
 */
class LoginActivity1 : BaseActivity<ILoginView, LoginPresenter>(), ILoginView {
    override fun onFailed() {
    }

    override fun onGetcodeSuccess() {
        // The timer is only created in initView, so this check stops a callback that arrives
        // earlier from failing.
        if (timer != null) {
            timer?.start()

        }
    }

    override fun onInputValide() {

    }

    override fun onLoginSuccess() {
    }

    override fun onPhoneError(error: String) {
        // Focusing first puts the error on the field the user will type into next, and
        // TextInputEditText shows the message beside it.
        findViewById<TextInputEditText>(R.id.phoneEdit).requestFocus()
        findViewById<TextInputEditText>(R.id.phoneEdit).error = error
    }

    override fun onSmscodeError(error: String) {
        findViewById<TextInputEditText>(R.id.smscodeEdit).requestFocus()
        findViewById<TextInputEditText>(R.id.smscodeEdit).error = error
    }

    /**
     * Holds the instance handed back by createPresenter so the click handlers can reach it. Those
     * handlers use ?. and do nothing while it is null.
     */
    var presenter: LoginPresenter? = null
    override fun createPresenter(): LoginPresenter {
        presenter = LoginPresenter()
        return presenter as LoginPresenter
    }

    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loginview)
        initView()
    }


    fun initView() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        // Counts down 60000 ms in 1000 ms ticks. The button stays disabled through the ticks and
        // is restored in onFinish.
        timer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                // Restores the enabled state, the sendsmscode label and white text that onTick
                // replaced.
                findViewById<Button>(R.id.getcodebtn).setEnabled(true)
                findViewById<Button>(R.id.getcodebtn).setText(getString(R.string.sendsmscode))
                findViewById<Button>(R.id.getcodebtn).setTextColor(Color.WHITE)

            }

            override fun onTick(lefttime: Long) {
                findViewById<Button>(R.id.getcodebtn).setEnabled(false)
                // Integer division drops the remainder, so 42300 ms left shows "42s后重发".
                findViewById<Button>(R.id.getcodebtn).setText("" + lefttime / 1000 + "s后重发")
                findViewById<Button>(R.id.getcodebtn).setTextColor(getResources().getColor(R.color.lightgray))

            }
        }

        // throttleLast passes at most one click per 1500 ms window, the last one. It is delivered
        // when the window ends, so a tap can wait up to 1.5 s, and observeOn brings it back to the
        // main thread, where the views are touched.
        RxView.clicks(findViewById<Button>(R.id.getcodebtn)).throttleLast(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Void> {
                    override fun call(void: Void?) {
                        // The phone text is read when the click is delivered, not when it was
                        // tapped, so edits made during the throttle window are included.
                        val mobile = findViewById<TextInputEditText>(R.id.phoneEdit).text.toString()
                        presenter?.getSmscode(mobile)

                    }
                })

        // Uses the same 1500 ms throttleLast as get-code, so repeated taps send at most one
        // checkSmscode per window.
        RxView.clicks(findViewById<Button>(R.id.loginbtn)).throttleLast(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Void> {
                    override fun call(void: Void?) {
                        val mobile = findViewById<TextInputEditText>(R.id.phoneEdit).text.toString()
                        val smscode = findViewById<TextInputEditText>(R.id.smscodeEdit).text.toString()
                        presenter?.checkSmscode(mobile, smscode)

                    }
                })

    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard when leaving the screen, using the phone field's window token.
        KeyboardUtil.closeKeybord(findViewById<TextInputEditText>(R.id.phoneEdit))
    }

    /**
     * The View parameter lets this serve as a layout click handler. It is ignored, and the phone
     * field's token is used.
     */
    fun hideKeyboard(view: View) {
        KeyboardUtil.closeKeybord(findViewById<TextInputEditText>(R.id.phoneEdit))
    }


}
