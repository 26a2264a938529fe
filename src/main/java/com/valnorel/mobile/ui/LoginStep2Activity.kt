/*
 * Runs the second login step, where the user types an SMS code split over four inputs and a
 * LoginPresenter checks it. Text changes and delete keys move focus forward or back across the
 * fields, and button clicks are throttled before they reach the presenter. The presenter answers
 * through the ILoginView callbacks, which show or dismiss the progress dialog and restart the
 * resend countdown. On success the mobile number is stored, a LoginEvent is posted on EventBus and
 * the person center screen opens.
 */
package com.valnorel.mobile.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Selection
import android.text.Spannable
import android.view.KeyEvent
import android.widget.EditText
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.LoginEvent
import com.valnorel.mobile.mvpview.ILoginView
import com.valnorel.mobile.presenters.LoginPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.SPUtils
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.loginstep2view.*
import org.greenrobot.eventbus.EventBus
import rx.android.schedulers.AndroidSchedulers

class LoginStep2Activity : BaseActivity<ILoginView, LoginPresenter>(), ILoginView {

    /**
     * Read from the launching intent; both presenter calls cast it to a non-null String, so the
     * "mobile" extra must be set.
     */
    var mobile: String? = null
    var dialog: ProgressDialog? = null
    var timer: CountDownTimer? = null
    /**
     * Assigned only in createPresenter; the click handlers use safe calls, so a click does nothing
     * while it is null.
     */
    var presenter: LoginPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loginstep2view)
        getIntentParams()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

    fun getIntentParams(){
        mobile = intent.getStringExtra("mobile")
    }

    fun initView(){
        dialog = ProgressDialog(this).apply { setMessage(getString(R.string.logining)) }
        setEditTextCursorLocation(inputEdit1)
        setEditTextCursorLocation(inputEdit2)
        setEditTextCursorLocation(inputEdit3)
        setEditTextCursorLocation(inputEdit4)
        // textChanges emits the current text as soon as it is subscribed; skip(1) drops that first
        // emission, so focus moves only on real edits.
        RxTextView.textChanges(inputEdit1).skip(1).subscribe({setCursorLocationOnAdd()})
        RxTextView.textChanges(inputEdit2).skip(1).subscribe({setCursorLocationOnAdd()})
        RxTextView.textChanges(inputEdit3).skip(1).subscribe({setCursorLocationOnAdd()})
        RxTextView.textChanges(inputEdit4).skip(1).subscribe({setCursorLocationOnAdd()})
        // throttleLast keeps the last click of each 1500 ms window, so three taps within one
        // second produce a single check.
        val rxLogin = RxView.clicks(loginbtn).throttleLast(1500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        rxLogin.subscribe {
            // The code is the four fields joined in order, and an empty field just shortens it:
            // "1", "2", "", "4" gives "124".
            val smscode = inputEdit1.text.toString()+inputEdit2.text.toString()+
                    inputEdit3.text.toString()+inputEdit4.text.toString()
            presenter?.checkSmscode(mobile as String,smscode)
        }
        val rxGetcode = RxView.clicks(getcodebtn).throttleLast(1500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        rxGetcode.subscribe {
            presenter?.getSmscode(mobile as String)
        }
        // Counts down 60 s in 1 s steps and keeps the resend button disabled; onFinish enables it
        // again.
        timer = object : CountDownTimer(60000, 1000){
            override fun onFinish() {
                getcodebtn.isEnabled = true
                getcodebtn.text = getString(R.string.sendsmscode)
                getcodebtn.setTextColor(resources.getColor(R.color.lightblue))
            }

            override fun onTick(lefttime: Long) {
                getcodebtn.isEnabled = false
                // Integer division drops the fraction, so 59999 ms left shows as 59.
                getcodebtn.text = "${lefttime/1000}s后重发"
                getcodebtn.setTextColor(resources.getColor(R.color.lightgray))
            }

        }
        timer?.start()
    }

    /**
     * Only the field that has focus decides the jump; the fourth field has no next field, so focus
     * stays there.
     */
    fun setCursorLocationOnAdd(){
        if(inputEdit1.isFocused){
            inputEdit2.requestFocus()
        }else if(inputEdit2.isFocused){
            inputEdit3.requestFocus()
        }else if(inputEdit3.isFocused){
            inputEdit4.requestFocus()
        }
    }

    fun setCursorLocationOnDel(){
        if(inputEdit4.isFocused){
            inputEdit3.requestFocus()
        }else if(inputEdit3.isFocused){
            inputEdit2.requestFocus()
        }else if(inputEdit2.isFocused){
            inputEdit1.requestFocus()
        }
    }

    /**
     * Puts the cursor after any existing text, so typing appends.
     */
    fun setEditTextCursorLocation(editText: EditText){
        val text = editText.text
        if(text is Spannable) {
            Selection.setSelection(text, text.length)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // On delete, focus moves to the previous field before the default key handling runs.
        if(event?.keyCode == KeyEvent.KEYCODE_DEL){
            setCursorLocationOnDel()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateDialog(id: Int): Dialog {
        if(dialog == null){
            dialog = ProgressDialog(this)
            dialog?.setMessage(getString(R.string.logining))
        }
        return super.onCreateDialog(id)
    }

    override fun onFailed() {
         dialog?.dismiss()
    }

    override fun onPhoneError(error: String) {

    }

    override fun onSmscodeError(error: String) {
        dialog?.dismiss()
    }

    override fun onGetcodeSuccess() {
        dialog?.dismiss()
        changeBtnbg(false)
        // Starting the CountDownTimer again resets it to the full 60 s.
        timer?.start()
    }

    override fun onInputValide() {
        dialog?.show()
    }

    override fun onLoginSuccess() {
        dialog?.dismiss()
        // The number is stored only after a successful login.
        SPUtils.put(SPUtils.MOBILE,mobile as String)
        sendBroadcast()
        val intent = Intent(this, PersonCenterActivity::class.java)
        intent.putExtra("from", Const.FROM_LOGIN)
        startActivity(intent)
        finish()
    }

    fun sendBroadcast(){
        // LoginEvent is used without a constructor call, so it is one shared object, and its code
        // is set before each post.
        val event = LoginEvent
        event.code = LoginEvent.LOGIN_SUCCESS
        EventBus.getDefault().post(event)
    }

    override fun createPresenter(): LoginPresenter {
        presenter = LoginPresenter()
        return presenter as LoginPresenter
    }

    /**
     * false disables the button and shows light gray text; true enables it with white text, while
     * the timer's onFinish uses light blue instead.
     */
    fun changeBtnbg(enable:Boolean){
        getcodebtn.isEnabled = enable
        var smsdesc = if(enable) getString(R.string.sendsmscode) else getString(R.string.isgetsmscode)
        getcodebtn.text = smsdesc
        var colors = if(enable) Color.WHITE else resources.getColor(R.color.lightgray)
        getcodebtn.setTextColor(colors)
    }

}
