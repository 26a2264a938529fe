/*
 * Hot story view: receives a chapter list or a failure signal.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.Chapter

interface IHotStoryView {
    fun onLoadDataComplete(list: List<Chapter>)


    fun onFailed()
}
