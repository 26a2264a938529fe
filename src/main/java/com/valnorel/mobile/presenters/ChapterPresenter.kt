/*
 * Loads a series' chapter list through the chapter-detail model and hands the chapters to the
 * attached view.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.model.IChapterDetialModel
import com.valnorel.mobile.model.IChapterDetialModelImpl
import com.valnorel.mobile.mvpview.IChapterDetialView

class ChapterPresenter : BasePresenter<IChapterDetialView>() {
    var model : IChapterDetialModel? =null
    init {
        model= IChapterDetialModelImpl()
    }

    fun getChapterDetials(seriesId: Int) {
        // With no view attached the request is never sent, so attachView must come first.
        if (getView() !=null && model !=null){
            model!!.getChapteDetials(seriesId, object :IChapterDetialModel.OnGetchapterListener{
                override fun onSuccess(chapters: List<Chapter>) {
                    getView()?.onLoaddataComplete(chapters)
                }

                // A failure reaches the view not at all; only success calls it back.
                override fun onFailed() {

                }

            })
        }
    }
}
