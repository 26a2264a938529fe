/*
 * Login screen callbacks covering the input check, the code request, the login result and errors.
 */
package com.valnorel.mobile.mvpview

interface ILoginView {

    fun onInputValide()

    fun onGetcodeSuccess()

    fun onLoginSuccess()//登录成功

    fun onPhoneError(error: String)

    fun onSmscodeError(error: String)

    fun onFailed()//获取授权登录失败
}
