/*
 * Checks a chapter and its story before submitting them, and passes chapter updates, server syncs
 * and guide checks on to two models. Results come back through listener callbacks and are
 * forwarded with view?. calls. If the view has become null by the time a callback fires, the
 * result is dropped. Every public method returns at once when view is null. Failures are logged by
 * code, except in checkGuidegif, which tells the view.
 */
package com.valnorel.mobile.presenters

import android.text.TextUtils

import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.model.IStoryChaptersModel
import com.valnorel.mobile.model.IStoryChaptersModelImpl
import com.valnorel.mobile.model.IStorySubmitModel
import com.valnorel.mobile.model.IStorySubmitModelImpl
import com.valnorel.mobile.mvpview.IStoryWriteView
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.LogUtil
import com.valnorel.mobile.util.ToastUtil

class StoryWritePresenter :BasePresenter<IStoryWriteView>() {
    val model=IStoryChaptersModelImpl()

    val submitModel=IStorySubmitModelImpl()

    /**
     * The checks run in order: content, then story image, then chapter image. Only the first empty
     * one shows a toast. For example, if both content and storyimg are empty, only the content
     * toast appears. TextUtils.isEmpty treats null and "" alike.
     */
    fun submit(story: StoryInfoEntity,chapter: ChapterInfoEntity){
        if (view==null) return
        if (TextUtils.isEmpty(chapter.content)){
            ToastUtil.toast("内容不能为空")
            return
        }
        if (TextUtils.isEmpty(story.storyimg)){
            ToastUtil.toast("系列图片没有上传")
            return
        }
        if (TextUtils.isEmpty(chapter.chapterimg)){
            ToastUtil.toast("章节图片没有上传")
            return
        }
        model.submit(story,chapter,object : IStoryChaptersModel.OnSubmitStateListener {
            override fun onSuccess(seriesId:Long,chapterId:Long) {
                view?.onSubmitSuccess(seriesId,chapterId)
            }

            override fun onFailed(code: Int) {
                LogUtil.showError(code)
            }
        })
    }

    //更新章节内容
    fun updateContent(chapter: ChapterInfoEntity){
        if (view==null) return
        // Chapters in Const.CHECKING are never sent to submitModel; the view gets onChecking
        // instead.
        if (chapter.state!=Const.CHECKING){
            submitModel.updateStoryElement(chapter,object : IStorySubmitModel.OnUpdateContentListener {
                // Success is silent, so the view gets no confirmation that the update went
                // through.
                override fun onSuccess() {
                }

                override fun onFailed(code: Int) {
                    LogUtil.showError(code)
                }
            })
        }else//审核中不更新，通知界面
        {
            view?.onChecking()
        }
    }

    //同步服务端内容
    fun syncStoryContent(chapter:ChapterInfoEntity){
        if (view==null) return
        // Only chapterId is sent; the synced StoryBean list goes straight to the view.
        model.syncStoryContent(chapter.chapterId,object : IStoryChaptersModel.OnSyncStateListener {

            override fun onSuccess(list: List<StoryBean>) {
                view?.onSyncContent(list)
            }

            override fun onFailed(code: Int) {
                LogUtil.showError(code)
            }
        })
    }

    //检查教程是否已更新
    fun checkGuidegif(){
        if (view==null) return
        model.checkGuidegif(object : IStoryChaptersModel.OnGuidegifChangeListener {
            override fun onChanged(state:Boolean,url1:String,url2:String) {
                view?.onGuidegifChanged(state,url1,url2)
            }

            override fun onFailed(code: Int) {
                // Unlike the other methods, a failure here reaches the view, so it can react to a
                // missing guide.
                view?.onGetgifFailed()
            }
        })
    }
}
