/*
 * First step of SMS login: the user enters a phone number, and the send button passes it to
 * presenter.getSmscode. onInputValide disables the button with the isgetsmscode label while the
 * request runs. onFailed or onGetcodeSuccess re-enable it, and success opens LoginStep2Activity
 * with the number. The activity registers with EventBus in initView, unregisters in onDestroy, and
 * finishes on a LOGIN_SUCCESS event. On entry the last stored mobile is filled in, or the keyboard
 * is opened if none is stored.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.valnorel.mobile.R
import com.valnorel.mobile.beans.LoginEvent
import com.valnorel.mobile.mvpview.ILoginView
import com.valnorel.mobile.presenters.LoginPresenter
import com.valnorel.mobile.util.SPUtils
import com.jakewharton.rxbinding.view.RxView

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * 登录 第一步视图 :短信验证码登录
 */
class LoginStep1Activity : BaseActivity<ILoginView, LoginPresenter>(), ILoginView {
    override fun onPause() {
        super.onPause()
        KeyboardUtil.closeKeybord(findViewById<EditText>(R.id.phoneEdit))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }


    override fun onFailed() {
        changeBtnbg(true)
    }

    override fun onGetcodeSuccess() {
        // Re-enabling before starting the next screen leaves the button usable if the user comes
        // back to this one.
        changeBtnbg(true)
        val intent = Intent(this, LoginStep2Activity::class.java)
        val mobile = findViewById<EditText>(R.id.phoneEdit).text.toString()
        // The number is read again from the field and passed under the key "mobile".
        intent.putExtra("mobile", mobile)
        startActivity(intent)
    }

    override fun onInputValide() {
        // Called when the presenter accepts the input. It locks the button until onFailed or
        // onGetcodeSuccess unlocks it.
        changeBtnbg(false)

    }

    override fun onLoginSuccess() {
    }


    override fun onPhoneError(error: String) {
        findViewById<EditText>(R.id.phoneEdit).requestFocus()
        findViewById<EditText>(R.id.phoneEdit).error = error

    }

    override fun onSmscodeError(error: String) {

    }

    var presenter: LoginPresenter? = null
    override fun createPresenter(): LoginPresenter {
        presenter = LoginPresenter()
        return presenter as LoginPresenter
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loginstep1view)
        initView()
    }

    fun initView() {
        // Registering here means this activity receives LoginEvent from then on, including after
        // another screen finishes login.
        EventBus.getDefault().register(this)

        // throttleLast lets through at most one tap per 1500 ms, delivered at the end of the
        // window on the main thread.
        RxView.clicks(findViewById<Button>(R.id.sendsmsbtn)).throttleLast(1500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<Void> {

                override fun call(void: Void?) {
                    var mobile = findViewById<EditText>(R.id.phoneEdit).text.toString()
                    presenter?.getSmscode(mobile)

                }
            })


        //输入手机号码
        val lastmobile = SPUtils[SPUtils.MOBILE, ""] as String
        // The default "" counts as empty, so a first visit with no stored mobile opens the
        // keyboard instead.
        if (!TextUtils.isEmpty(lastmobile)) {
            findViewById<EditText>(R.id.phoneEdit).setText(lastmobile)
        } else {
            KeyboardUtil.openKeybord(findViewById<EditText>(R.id.phoneEdit))
        }


    }

    /**
     * The View parameter lets a layout click handler close the screen. The argument is not used.
     */
    fun dismiss(view: View) {
        finish()
    }

    fun hideKeyboard(view: View) {
        KeyboardUtil.closeKeybord(findViewById<EditText>(R.id.phoneEdit))
    }

    /**
     * true gives an enabled button with the sendsmscode label in white. false gives a disabled one
     * with the isgetsmscode label in lightgray.
     */
    fun changeBtnbg(enable: Boolean) {
        findViewById<Button>(R.id.sendsmsbtn).setEnabled(enable)
        val label = if (enable) {
            getString(R.string.sendsmscode)
        } else {
            getString(R.string.isgetsmscode)
        }
        findViewById<Button>(R.id.sendsmsbtn).setText(label)

        val textColor = if (enable) {
            Color.WHITE
        } else {
            getResources().getColor(R.color.lightgray)
        }
        findViewById<Button>(R.id.sendsmsbtn).setTextColor(textColor)

    }


    /**
     * Events are delivered on the main thread, so finish() runs there. LOGIN_SUCCESS closes this screen
     * and other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleEvent(event: LoginEvent) {
        when (event.code) {
            LoginEvent.LOGIN_SUCCESS -> {
                finish()
            }
        }

    }

}
