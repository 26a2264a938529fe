/*
 * Drives SMS login in two steps. getSmscode validates the phone number and asks the model to send
 * a code. checkSmscode then validates the entered code and asks the model to verify it. Input
 * errors and server failure codes become view calls or toasts, and each step calls onInputValide
 * once its local check passes.
 */
package com.valnorel.mobile.presenters

import android.widget.Toast
import com.valnorel.mobile.model.ILoginModel
import com.valnorel.mobile.model.ILoginModelImpl
import com.valnorel.mobile.mvpview.ILoginView
import com.valnorel.mobile.util.LogUtil
import com.valnorel.mobile.util.StringUtil
import com.valnorel.mobile.util.ToastUtil

class LoginPresenter :BasePresenter<ILoginView>() {
    val model : ILoginModel
    init {
        model= ILoginModelImpl()
    }

    fun getSmscode(mobile :String) {
        if (getView() ==null){
            return
        }
        if (StringUtil.checkPhonevalide(mobile)){
            // Called before the request is sent, as soon as the number passes the local check.
            getView()!!.onInputValide()
            if (model !=null){
                model.getSmscode(mobile,object :ILoginModel.OnLoginStateListener{
                    override fun onSuccess() {
                        getView()?.onGetcodeSuccess()
                    }

                    override fun onFailed(code: Int) {
                        // onFailed runs for every failure code first; the branch below may then
                        // add a specific message.
                        getView()?.onFailed()
                        // Phone-related codes (100, 102, 103, 108) go to the view's phone error,
                        // while 1, 2 and -1 become toasts; any other code, e.g. 105, gets nothing
                        // beyond onFailed.
                        when(code){
                            // 通用的错误
                            1->{
                                ToastUtil.toast("通用的失败")
                            }
                            //参数有误或无效
                            2->{
                                  ToastUtil.toast("参数有误或无效")
                            }
                                         // 手机号错误
                               100 ->{
                                   getView()?.onPhoneError("无效的手机号")
                               }
                                     //请求过频繁
                                 102->{
                                     getView()?.onPhoneError("短信请求太过频繁")

                                 }
                                   //超过限制
                              103 ->{
                                  getView()?.onPhoneError("短信请求超过一天的限制次数")
                              }
                                 // 短信发送失败
                        108->{
                            getView()?.onPhoneError("短信发送失败")

                        }
                        //服务器连接异常 单独一个错误码 定义为-1,请检查网络
                        -1->{
                            ToastUtil.toast("服务器连接异常,请检查网络", Toast.LENGTH_LONG)
                        }
                        }

                    }

                })
            }
        }else{
            getView()!!.onPhoneError("请输入一个有效的手机号")
        }


    }

    /**
     * The mobile number is passed through unchecked; only the code's format is validated here.
     */
    fun checkSmscode(mobile :String,smscode: String) {
        if (getView() ==null){
            return
        }
        if (StringUtil.checkSmscodevalide(smscode)) {
            getView()!!.onInputValide()
            model.checkSmscode(mobile,smscode,object :ILoginModel.OnLoginStateListener{
                override fun onSuccess() {
                    getView()?.onLoginSuccess()
                }

                override fun onFailed(code: Int) {
                    // Failure codes are toasted; a refused code goes to the code field, any
                    // other failure to onFailed.
                    LogUtil.showError(code)
                    // So code 104 reaches onSmscodeError, while e.g. 500 reaches only onFailed;
                    // either way the code is logged first.
                    if (code == 104) getView()?.onSmscodeError("短信验证码校验不通过") else getView()?.onFailed()
                }

            })
        }else{
            // A badly formed code is only toasted; unlike getSmscode, no view method is called.
            ToastUtil.toast("请输入一个有效的验证码")
        }
    }
}
