package com.valnorel.mobile.model

import com.valnorel.mobile.beans.Story

interface IHomeDataModel {
    interface OnLoadDataListener {
        fun onSuccess(list: ArrayList<ArrayList<Story>>)
        fun onFailed()
    }

    /**
     * The listener gets the stories already grouped into rows by the implementation.
     */
    fun loadData(page: Int, size: Int, listener: OnLoadDataListener)
}
