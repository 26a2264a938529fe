/*
 * Syncs one chapter's content for the preview screen. It sends only the chapter's id to the
 * chapters model and passes the returned StoryBean list straight to the view, logging the error
 * code on failure. Nothing happens when no view is attached.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.model.IStoryChaptersModel
import com.valnorel.mobile.model.IStoryChaptersModelImpl
import com.valnorel.mobile.mvpview.IPreviewView
import com.valnorel.mobile.util.LogUtil

class StoryPreviewPresenter : BasePresenter<IPreviewView>() {
    val model: IStoryChaptersModelImpl = IStoryChaptersModelImpl()

    /**
     * 同步内容
     * @param chapter
     */
    fun syncStoryContent(chapter: ChapterInfoEntity) {
        if (view != null) {
            model.syncStoryContent(chapter.chapterId, object : IStoryChaptersModel.OnSyncStateListener {
                override fun onSuccess(list: List<StoryBean>) {
                    view?.onSyncContent(list)
                }

                override fun onFailed(code: Int) {
                    LogUtil.showError(code)
                }
            })
        }
    }
}
