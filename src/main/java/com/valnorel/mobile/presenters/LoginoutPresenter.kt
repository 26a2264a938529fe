/*
 * Logs the user out through the logout model, telling the view on success and showing a toast on
 * failure.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.model.ILoginoutModel
import com.valnorel.mobile.model.ILoginoutModelImpl
import com.valnorel.mobile.mvpview.ILoginoutView
import com.valnorel.mobile.util.ToastUtil

class LoginoutPresenter :BasePresenter<ILoginoutView>(){
    var model :ILoginoutModel

    init {
        model= ILoginoutModelImpl()
    }
    fun loginOut() {
        // Runs even with no view attached; getView()?. then just skips the success call.
        if (model !=null){
            model.loginOut(object : ILoginoutModel.LoginStateListener{
                override fun onSuccess() {
                  getView()?.onLoginoutSuccess()
                }

                override fun onFailed() {
                    ToastUtil.toast("退出失败")
                }

            })
        }
    }
}
