/*
 * Validates and submits series and chapters from the editing screen, updates their info on the
 * server, saves series info locally and checks the guide gif state. Submission first turns away
 * chapters in the CHECKING state. It then tests required fields in a fixed order and toasts only
 * the first one that is missing. Only a fully filled entity reaches chaptersModel, whose success
 * passes the series and chapter ids to the view. Info updates go through submitModel. A local save
 * writes to the database and posts an update event on EventBus so series lists can refresh.
 */
package com.valnorel.mobile.presenters

import android.text.TextUtils
import com.valnorel.mobile.beans.UpdateSeriesEvent
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.model.IStoryChaptersModel
import com.valnorel.mobile.model.IStoryChaptersModelImpl
import com.valnorel.mobile.model.IStorySubmitModel
import com.valnorel.mobile.model.IStorySubmitModelImpl
import com.valnorel.mobile.mvpview.IStorySubmitView
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.LogUtil
import com.valnorel.mobile.util.ToastUtil
import org.greenrobot.eventbus.EventBus

class StorySubmitPresenter : BasePresenter<IStorySubmitView>() {
    /**
     * chaptersModel handles submission and the guide gif check; submitModel handles series and
     * chapter info updates.
     */
    val chaptersModel: IStoryChaptersModelImpl = IStoryChaptersModelImpl()
    val submitModel: IStorySubmitModelImpl = IStorySubmitModelImpl()

    /**
     * 提交征文
     * @param story
     * @param chapter
     */
    fun submit(story: StoryInfoEntity, chapter: ChapterInfoEntity) {
        if (view != null) {
            // Only CHECKING blocks here; unlike updateStoryElement in StoryChaptersPresenter, a
            // SUBMITED chapter is not rejected by this method.
            if (chapter.state == Const.CHECKING) {
                ToastUtil.toast("审核期间文章无法提交")
            } else {
                // Branches are tried top to bottom and the first empty field wins, series fields
                // before chapter fields. For example, a story missing its author plus a chapter
                // with no content toasts only the author message; after the author is filled, the
                // next submit reports the content.
                when {
                    TextUtils.isEmpty(story.storyimg) -> {
                        ToastUtil.toast("系列图片没有上传")
                    }

                    TextUtils.isEmpty(story.storyname) -> {
                        ToastUtil.toast("系列名称没有上传")
                    }

                    TextUtils.isEmpty(story.author) -> {
                        ToastUtil.toast("系列作者没有上传")
                    }

                    TextUtils.isEmpty(story.desc) -> {
                        ToastUtil.toast("系列简介没有上传")
                    }

                    TextUtils.isEmpty(chapter.content) -> {
                        ToastUtil.toast("文章内容不能为空")
                    }

                    TextUtils.isEmpty(chapter.chapterimg) -> {
                        ToastUtil.toast("章节图片没有上传")
                    }

                    TextUtils.isEmpty(chapter.chaptername) -> {
                        ToastUtil.toast("章节名称没有上传")
                    }

                    TextUtils.isEmpty(chapter.author) -> {
                        ToastUtil.toast("章节作者没有上传")
                    }

                    TextUtils.isEmpty(chapter.desc) -> {
                        ToastUtil.toast("章节简介没有上传")
                    }

                    else -> {
                        // Reached only when all nine fields are non-empty; the view receives both
                        // ids from the model's success callback.
                        chaptersModel.submit(story, chapter, object : IStoryChaptersModel.OnSubmitStateListener {
                            override fun onSuccess(seriesId: Long, chapterId: Long) {
                                view?.onSubmitSuccess(seriesId, chapterId)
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

    /**
     * 提交章节
     * @param chapter
     */
    fun submitChapter(chapter: ChapterInfoEntity) {
        if (view != null) {
            if (chapter.state == Const.CHECKING) {
                ToastUtil.toast("审核期间文章无法提交")
            } else {
                // Same chapter checks in the same order as submit, without the series fields, and
                // the request goes to submitChapter instead.
                when {
                    TextUtils.isEmpty(chapter.content) -> {
                        ToastUtil.toast("文章内容不能为空")
                    }

                    TextUtils.isEmpty(chapter.chapterimg) -> {
                        ToastUtil.toast("章节图片没有上传")
                    }

                    TextUtils.isEmpty(chapter.chaptername) -> {
                        ToastUtil.toast("章节名称没有上传")
                    }

                    TextUtils.isEmpty(chapter.author) -> {
                        ToastUtil.toast("章节作者没有上传")
                    }

                    TextUtils.isEmpty(chapter.desc) -> {
                        ToastUtil.toast("章节简介没有上传")
                    }

                    else -> {
                        chaptersModel.submitChapter(chapter, object : IStoryChaptersModel.OnSubmitStateListener {
                            override fun onSuccess(seriesId: Long, chapterId: Long) {
                                view?.onSubmitSuccess(seriesId, chapterId)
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

    /**
     * 更新系列的相关信息，成功之后告诉view层成功了即可
     * @param storyInfoEntity
     * @param synAuthor
     */
    fun updateSeriesInfo(storyInfoEntity: StoryInfoEntity, synAuthor: Boolean) {
        if (view != null) {
            // synAuthor is passed through to the model unchanged; the view's onUpdateSeries takes
            // no data, only the fact of success.
            submitModel.updateSeriesInfo(storyInfoEntity, synAuthor, object : IStorySubmitModel.OnUpdateSeriesInfoListener {
                override fun onSuccess() {
                    view?.onUpdateSeries()
                }

                override fun onFailed(code: Int) {
                    LogUtil.showError(code)
                }
            })
        }
    }

    /**
     * 更新文章的相关信息，成功之后告诉view层成功了即可
     * @param chapter
     */
    fun updateChapterInfo(chapter: ChapterInfoEntity) {
        if (view != null) {
            // A chapter under review is not sent at all; the view's onChecking is called instead
            // of a toast, so the view decides how to report it.
            if (chapter.state == Const.CHECKING) {
                view?.onChecking()
            } else {
                submitModel.updateChapterInfo(chapter, object : IStorySubmitModel.OnUpdateChapterInfoListener {
                    override fun onSuccess() {
                        view?.onUpdateChapter()
                    }

                    override fun onFailed(code: Int) {
                        LogUtil.showError(code)
                    }
                })
            }
        }
    }

    /**
     * 存储系列信息到本地
     * @param story
     */
    fun saveSeriesInfoLocal(story: StoryInfoEntity) {
        // This method has no view check, and the success toast follows the database call with
        // nothing in between to check its outcome.
        DbHelper.updateSeriesInfo(story)
        ToastUtil.toast("保存成功")
        //通知系列列表刷新
        val event: UpdateSeriesEvent = UpdateSeriesEvent
        event.code = UpdateSeriesEvent.UPDATE_SERIES
        EventBus.getDefault().post(event)
    }

    /**
     * 检查新手提示是否失效
     */
    fun checkGuidegif() {
        if (view != null) {
            chaptersModel.checkGuidegif(object : IStoryChaptersModel.OnGuidegifChangeListener {
                override fun onChanged(state: Boolean, url1: String, url2: String) {
                    // state, url1 and url2 go to the view as delivered by the model.
                    view?.onGuidegifChanged(state, url1, url2)
                }

                override fun onFailed(code: Int) {
                    // Unlike the other methods here, a failure is reported to the view rather than
                    // logged, and the error code is dropped.
                    view?.onGetgifFailed()
                }
            })
        }
    }
}
