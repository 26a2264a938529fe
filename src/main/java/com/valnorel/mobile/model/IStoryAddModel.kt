/*
 * Declares the story-series operations with their callbacks: a server load, a local add, and
 * single or batch deletes. The load and delete listeners get a numeric code on failure, which the
 * subscribers set to the server retCode or to -1 for a transport error.
 */
package com.valnorel.mobile.model

import com.valnorel.mobile.db.StoryInfoEntity

interface IStoryAddModel {
    interface OnLoadDataListener {
        fun onSuccess()
        fun onFailed(code: Int)
    }

    interface OnAddSeriesStateListener {
        fun onSuccess(entity: StoryInfoEntity)
        fun onFailed()
    }

    interface OnDeleteStateListener {
        fun onSuccess()

        fun onFailed(code: Int)
    }

    fun loadAllSeries(listener: OnLoadDataListener)

    fun addNewSeries(series: StoryInfoEntity, listener: OnAddSeriesStateListener)

    fun deleteSingleSeries(series: StoryInfoEntity, listener: OnDeleteStateListener)

    fun deleteMultiSeries(list: MutableList<Long>, listener: OnDeleteStateListener)

}
