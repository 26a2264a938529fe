package com.valnorel.mobile.model

interface ILoginModel {
    interface OnLoginStateListener {
        fun onSuccess()
        fun onFailed(code: Int)
    }

    /**
     * Both calls report through the same listener type, and onFailed carries an Int code.
     */
    fun checkSmscode(mobile: String, smscode: String, listener: OnLoginStateListener)

    fun getSmscode(mobile: String, listener: OnLoginStateListener)
}
