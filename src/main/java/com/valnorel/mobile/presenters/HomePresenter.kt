/*
 * Fetches one page of home stories through the home-data model. It shows the view's dialog first,
 * then passes either the nested story lists or a failure back to the view.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.model.IHomeDataModel
import com.valnorel.mobile.model.IHomeDataModelImpl
import com.valnorel.mobile.mvpview.IHomeView

class HomePresenter : BasePresenter<IHomeView>() {
    var model : IHomeDataModel? = null

    init {
        model = IHomeDataModelImpl()
    }

   fun loadData(page: Int, size: Int) {
        if (getView() !=null){
            // The dialog is shown before the model check, and neither callback here dismisses it.
            getView()?.showDialog()
            if (model != null){
                model!!.loadData(page,size,object : IHomeDataModel.OnLoadDataListener{
                override fun onSuccess(stories: ArrayList<ArrayList<Story>>) {
                    getView()?.onLoaddataComplete(stories)
                }
                override fun onFailed() {
                    getView()?.onFailed()
                }

            })
        }
    }
    }
}
