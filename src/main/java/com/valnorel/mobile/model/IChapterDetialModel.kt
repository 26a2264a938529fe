/*
 * Contract for fetching a series' chapter list, with results reported through a success-or-failure
 * callback.
 */
package com.valnorel.mobile.model

import com.valnorel.mobile.beans.Chapter

interface IChapterDetialModel {

    interface OnGetchapterListener {
        fun onSuccess(list: List<Chapter>)

        fun onFailed()
    }

    fun getChapteDetials(seriesId: Int, listener: OnGetchapterListener)
}
