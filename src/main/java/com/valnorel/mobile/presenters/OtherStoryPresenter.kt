/*
 * Loads one page of stories for a given category through its model and passes the nested story
 * lists to the view. Failures are not reported to the view.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.model.IOtherStoryModel
import com.valnorel.mobile.model.IOtherStoryModelImpl
import com.valnorel.mobile.mvpview.IOtherStoryView

class OtherStoryPresenter : BasePresenter<IOtherStoryView>() {
    var model : IOtherStoryModel? = null

    init {
        model= IOtherStoryModelImpl()
    }

    fun loadOtherStory(categoryId: Int, page: Int, size: Int) {
        // Without an attached view nothing is requested.
        if (getView() ==null)
            return
        if (model!=null){
            model!!.loadOtherStory(categoryId,page,size,object : IOtherStoryModel.OnLoadDataListener{
                override fun onSuccess(stories: ArrayList<ArrayList<Story>>) {
                    getView()?.onLoaddataComplete(stories)
                }

                override fun onFailed() {

                }

            })
        }
    }
}
