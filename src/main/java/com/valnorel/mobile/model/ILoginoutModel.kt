/*
 * Declares the logout request and its success or failure callback.
 */
package com.valnorel.mobile.model

/**
 * 退出登录
 */
interface ILoginoutModel {
    fun loginOut(listener: LoginStateListener)
    interface LoginStateListener {
        fun onSuccess()
        fun onFailed()
    }
}
