package com.valnorel.mobile.model

import com.valnorel.mobile.beans.UserInfo

interface IEditInfoModel {

    interface OnStateListener {
        fun onSuccess()
        fun onFailed(code: Int)
    }

    /**
     * The outcome comes only through the listener; onFailed gets a server code or a local one.
     */
    fun updateInfo(user: UserInfo, listener: OnStateListener)

}
