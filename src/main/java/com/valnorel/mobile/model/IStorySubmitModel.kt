package com.valnorel.mobile.model

import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.StoryInfoEntity

/***********************************************************************
 * Description:  剧本提交接口
 ***********************************************************************/
interface IStorySubmitModel {
    /**
     * 修改系列信息
     *
     * @param synAuthor 是否使用头像
     */
    fun updateSeriesInfo(storyEntity: StoryInfoEntity, synAuthor: Boolean, listener: OnUpdateSeriesInfoListener)

    /**
     * 修改章节信息
     */
    fun updateChapterInfo(chapterEntity: ChapterInfoEntity, listener: OnUpdateChapterInfoListener)

    /**
     * 修改剧情
     */
    fun updateStoryElement(chapter: ChapterInfoEntity, listener: OnUpdateContentListener)

    /**
     * In the implementation, onFailed receives the server retCode, which is any value other than
     * 0, or -1 when the request itself fails.
     */
    interface OnUpdateSeriesInfoListener {
        fun onSuccess()
        fun onFailed(code: Int)
    }

    /**
     * Same contract: onSuccess follows a retCode of 0 and the local save.
     */
    interface OnUpdateChapterInfoListener {
        fun onSuccess()
        fun onFailed(code: Int)
    }

    /**
     * Same contract as above; code is the nonzero retCode, or -1.
     */
    interface OnUpdateContentListener {
        fun onSuccess()
        fun onFailed(code: Int)
    }
}
