package com.valnorel.mobile.model

import com.valnorel.mobile.beans.Chapter

interface IHotStoryModel {
    interface OnLoadDataComplete {
        fun onSuccess(list: List<Chapter>)
        fun onFailed()
    }

    /**
     * Hot stories are parsed as Chapter items and delivered through the listener.
     */
    fun getHotStory(listener : OnLoadDataComplete)
}
