/*
 * Callback through which a view receives a loaded list of chapters.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.Chapter

interface IChapterDetialView {
    fun onLoaddataComplete(list: List<Chapter>)
}
