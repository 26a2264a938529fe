/*
 * Requests the hot-story list from its model and hands the returned chapters to the attached view.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.model.IHotStoryModel
import com.valnorel.mobile.model.IHotStoryModelImp
import com.valnorel.mobile.mvpview.IHotStoryView

class HotStoryPresenter : BasePresenter<IHotStoryView>() {
    val model :IHotStoryModel

    init {
        model= IHotStoryModelImp()
    }

    fun getHotStory() {
        if (getView() ==null)
            return
        model.getHotStory(object : IHotStoryModel.OnLoadDataComplete{
            override fun onSuccess(data: List<Chapter>) {
                getView()?.onLoadDataComplete(data)
            }

            // Failure produces no view call, so the view only hears back on success.
            override fun onFailed() {

            }

        })
    }
}
