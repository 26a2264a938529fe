/*
 * Declares the operations behind a series' chapter list: loading chapters, creating a series with
 * its first chapter, adding a chapter, deleting a draft, syncing plot content and checking guide
 * images. Each operation reports back asynchronously through its own nested listener rather than a
 * return value. Every listener pairs a success callback that carries the result with an onFailed
 * callback that takes an integer code, whose meaning is left to the implementation.
 */
package com.valnorel.mobile.model

import com.valnorel.mobile.beans.ChapterBean
import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.StoryInfoEntity

/***********************************************************************
 * Description:  章节列表入口操作
 ***********************************************************************/
interface IStoryChaptersModel {
    /**
     * 获取剧本下的章节列表
     */
    fun getChaptersList(seriesId: Long, listener: OnLoadDataStateListener)

    /**
     * 创建剧本
     */
    fun submit(story: StoryInfoEntity, chapter: ChapterInfoEntity, listener: OnSubmitStateListener)

    /**
     * 新建章节
     */
    fun submitChapter(chapter: ChapterInfoEntity, listener: OnSubmitStateListener)

    /**
     * 删除草稿
     */
    fun delete(series: StoryInfoEntity, chapter: ChapterInfoEntity, listener: OnDeleteStateListener)

    /**
     * 同步剧情
     */
    fun syncStoryContent(chapterId: Long, listener: OnSyncStateListener)

    /**
     * 检查引导页
     */
    fun checkGuidegif(listener: OnGuidegifChangeListener)

    /**
     * 数据回调
     */
    interface OnLoadDataStateListener {

        /**
         * 获取数据成功
         */
        fun onSuccess(list: List<ChapterBean>)

        /**
         * 获取数据失败
         */
        fun onFailed(code: Int)
    }

    /**
     * 回调
     */
    interface OnSubmitStateListener {

        /**
         * 提交成功
         */
        fun onSuccess(seriesId: Long, chapterId: Long)

        /**
         * 提交失败
         */
        fun onFailed(code: Int)
    }

    /**
     * 删除草稿的回调
     */
    interface OnDeleteStateListener {
        /**
         * Success hands back a ChapterInfoEntity, unlike OnSubmitStateListener, which returns only
         * seriesId and chapterId.
         */
        fun onSuccess(chapter: ChapterInfoEntity)
        fun onFailed(code: Int)
    }

    /**
     * 同步剧情
     */
    interface OnSyncStateListener {
        /**
         * The synced content arrives as a list of StoryBean items for the chapterId given to
         * syncStoryContent.
         */
        fun onSuccess(list: List<StoryBean>)
        fun onFailed(code: Int)
    }

    /**
     * 修改引导页
     */
    interface OnGuidegifChangeListener {
        /**
         * A state flag and two URL strings arrive in one call; what the flag signals is up to the
         * implementation.
         */
        fun onChanged(state: Boolean, url1: String, url2: String)
        fun onFailed(code: Int)
    }
}
