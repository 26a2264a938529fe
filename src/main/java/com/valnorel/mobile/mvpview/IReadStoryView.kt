/*
 * Reader view contract: show and hide a dialog, receive content and chapters, report either
 * failure separately, and restart reading.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.StoryContent

interface IReadStoryView {
    fun showDialog()

    fun dismissDialog()

    fun onLoadDataComplete(list: List<StoryContent>)

    fun onGetChapters(list: List<Chapter>)

    fun onGetChaptersFailed()//获取章节目录失败

    fun onFailed()

    fun readFromstart()
}
