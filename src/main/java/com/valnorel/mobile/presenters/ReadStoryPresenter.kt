/*
 * Serves the reading screen through one read-story model. It loads chapter content by page or by
 * chapter alone, fetches a series' chapters, checks for updates and uploads reading history. Each
 * call except the upload first requires an attached view, and the content loads and checkUpdate
 * show its dialog. Those calls differ in which callbacks dismiss that dialog.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.StoryContent
import com.valnorel.mobile.model.IReadStoryModel
import com.valnorel.mobile.model.IReadStoryModelImpl
import com.valnorel.mobile.mvpview.IReadStoryView
import com.valnorel.mobile.util.ToastUtil

class ReadStoryPresenter : BasePresenter<IReadStoryView>() {
    val model : IReadStoryModel

    init {
        model= IReadStoryModelImpl()
    }

    fun getStoryContent(chapterId: Int, page: Int, size: Int) {
        if (getView()==null){
            return
        }
        getView()?.showDialog()
        model.getStoryContent(chapterId,page,size,object : IReadStoryModel.OnLoadDataListener{
            override fun onSuccess(list: List<StoryContent>) {
                getView()?.dismissDialog()
                getView()?.onLoadDataComplete(list)
            }

            // Failure calls onFailed and shows the no-data string, but does not dismiss the dialog
            // in this callback.
            override fun onFailed() {
                getView()?.onFailed()
                ToastUtil.toast(HookedApplication.instance.resources.getString(R.string.nodata))
            }

            // With no record, the dialog is hidden and the view is told the load failed.
            override fun onNorecord() {
                // Only onFailed is called here; dismissDialog is not.
                getView()?.onFailed()
            }

        })
    }

    fun getStoryContentOnLogin(chapterId :Int) {
        if (getView()==null){
            return
        }
        getView()?.showDialog()
        // Keyed by chapterId alone, without page and size. It follows the same dialog handling as
        // getStoryContent.
        model.getStoryContentOnLogin(chapterId,object : IReadStoryModel.OnLoadDataListener{
            override fun onSuccess(list: List<StoryContent>) {
                getView()?.dismissDialog()
                getView()?.onLoadDataComplete(list)
            }

            // Here failure dismisses the dialog and toasts, without calling the view's onFailed.
            override fun onFailed() {
                getView()?.dismissDialog()
                ToastUtil.toast(HookedApplication.instance.resources.getString(R.string.nodata))
            }

            // With no record the view is sent to readFromstart, and this branch does not dismiss
            // the dialog.
            override fun onNorecord() {
                getView()?.readFromstart()
            }

        })
    }

    fun getChapterDetials(seriesId: Int) {
        if (getView() ==null)
            return
        model.getChapteDetials(seriesId,object : IReadStoryModel.OnGetchapterListener{
            override fun onSuccess(chapters: List<Chapter>) {
                getView()?.onGetChapters(chapters)
            }

            override fun onFailed() {
                getView()?.onGetChaptersFailed()
            }

        })
    }

    /**
     * Uses the same OnLoadDataListener as the content loads, so updates arrive through
     * onLoadDataComplete too.
     */
    fun checkUpdate() {
        if (getView() ==null){
            return
        }
        getView()?.showDialog()
        model.checkUpdate(object :IReadStoryModel.OnLoadDataListener{
            // Unlike the loads above, success does not hide the dialog here; the view does.
            override fun onSuccess(stories: List<StoryContent>) {
                getView()?.onLoadDataComplete(stories)
            }

            // No record leaves the view untouched, dialog included.
            override fun onNorecord() {

            }

            override fun onFailed() {
                getView()?.onFailed()
            }
        })
    }

    /**
     * Sends the history string with no view check and no callback, so it runs even with no view
     * attached and its outcome is not reported.
     */
    fun uploadStoryHistory(stories : String) {
        model.uploadStoryHistory(stories)
    }
}
