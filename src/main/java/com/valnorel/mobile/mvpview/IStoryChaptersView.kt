/*
 * Chapter list view contract: chapters arrive as ChapterBean, while a deletion reports the removed
 * ChapterInfoEntity.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.ChapterBean
import com.valnorel.mobile.db.ChapterInfoEntity

interface IStoryChaptersView {
    fun onFailed()

    fun onGetChaptersSuccess(list: List<ChapterBean>)

    fun  onDeleteSuccess(chapter: ChapterInfoEntity)

    fun onSubmitSuccess()//发布成功

    fun onUpdateElement()
}
