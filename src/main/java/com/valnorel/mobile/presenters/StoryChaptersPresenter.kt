/*
 * Runs a series' chapter screen: it loads the chapters for a series id, submits a series with one
 * chapter, deletes chapters and pushes edited chapter content. Deletion follows the same rule as
 * for series. A submitted chapter is deleted through the model and reported only when that
 * succeeds. An unsubmitted one is removed from the local database and reported at once. Each
 * method does nothing when no view is attached. Results come back through listener callbacks, and
 * failures are logged by error code where a handler is filled in.
 */
package com.valnorel.mobile.presenters

import android.text.TextUtils
import com.valnorel.mobile.beans.ChapterBean
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.model.IStoryChaptersModel
import com.valnorel.mobile.model.IStoryChaptersModelImpl
import com.valnorel.mobile.model.IStorySubmitModel
import com.valnorel.mobile.model.IStorySubmitModelImpl
import com.valnorel.mobile.mvpview.IStoryChaptersView
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.LogUtil
import com.valnorel.mobile.util.ToastUtil

/**
 * Chapter operations go through model. Content updates go through submitModel.
 */
class StoryChaptersPresenter : BasePresenter<IStoryChaptersView>() {
    val model: IStoryChaptersModelImpl = IStoryChaptersModelImpl()
    val submitModel: IStorySubmitModelImpl = IStorySubmitModelImpl()

    /**
     * 提交系列及其章节
     * @param story
     * @param chapter
     */
    fun submit(story: StoryInfoEntity, chapter: ChapterInfoEntity) {
        if (view != null) {
            // The seriesId and chapterId delivered on success are ignored here; success is shown
            // only as a toast and the view is not told.
            model.submit(story, chapter, object : IStoryChaptersModel.OnSubmitStateListener {
                override fun onSuccess(seriesId: Long, chapterId: Long) {
                    ToastUtil.toast("提交成功")
                }

                override fun onFailed(code: Int) {
                    LogUtil.showError(code)
                }
            })
        }
    }

    /**
     * 删除系列中其对应的章节
     * @param series
     * @param chapter
     */
    fun delete(series: StoryInfoEntity, chapter: ChapterInfoEntity) {
        if (view != null) {
            // isSubmited decides between a server delete and a purely local delete.
            if (chapter.isSubmited) {
                model.delete(series, chapter, object : IStoryChaptersModel.OnDeleteStateListener {
                    override fun onSuccess(chapter: ChapterInfoEntity) {
                        // The view is told with the chapter handed back by the model callback.
                        view?.onDeleteSuccess(chapter)
                    }

                    override fun onFailed(code: Int) {
                        LogUtil.showError(code)
                    }
                })
            } else {
                // An unsubmitted chapter needs no server call: its row is removed by chapterId and
                // the view is told straight away.
                DbHelper.deleteChapterById(chapter.chapterId)
                view?.onDeleteSuccess(chapter)
            }
        }
    }

    /**
     * 获取系列对应的章节列表
     * @param seriesId
     */
    fun getChaptersList(seriesId: Long) {
        if (view != null) {
            model.getChaptersList(seriesId, object : IStoryChaptersModel.OnLoadDataStateListener {
                override fun onSuccess(list: List<ChapterBean>) {
                    // The ChapterBean list from the model goes to the view unchanged.
                    view?.onGetChaptersSuccess(list)
                }

                override fun onFailed(code: Int) {

                }
            })
        }
    }

    /**
     * 更新章节的内容
     * @param chapter
     */
    fun updateStoryElement(chapter: ChapterInfoEntity) {
        if (view != null) {
            // State is checked before content. A chapter in CHECKING or SUBMITED state is refused
            // with a toast even if its content is empty, and only other states reach the emptiness
            // test.
            if (chapter.state == Const.CHECKING) {
                ToastUtil.toast("审核期间文章无法提交")
            } else if (chapter.state == Const.SUBMITED) {
                ToastUtil.toast("该文章已经发布了")
            } else {

                // TextUtils.isEmpty treats both null and "" as empty, so neither is sent to
                // submitModel.
                if (TextUtils.isEmpty(chapter.content)) {
                    ToastUtil.toast("内容不能为空")
                } else {
                    submitModel.updateStoryElement(chapter, object : IStorySubmitModel.OnUpdateContentListener {
                        override fun onSuccess() {

                        }

                        override fun onFailed(code: Int) {
                            LogUtil.showError(code)
                        }
                    })
                }
            }
        }
    }
}
