/*
 * Drives the series list: it asks the model to load series from the server, and on success it
 * reads the current user's series from the local database and hands them to the view. Adding a
 * series goes through the model, and the entity from the model's callback is reported to the view.
 * Deleting one series depends on whether it was submitted. A submitted series is deleted through
 * the model, and the view is told only on success. An unsubmitted one is removed locally together
 * with its chapters. Batch deletion touches only the local database.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.model.IStoryAddModel
import com.valnorel.mobile.model.IStoryAddModelImpl
import com.valnorel.mobile.mvpview.IStoryAddView
import com.valnorel.mobile.util.LogUtil
import com.valnorel.mobile.util.SPUtils

class StoryAddPresenter : BasePresenter<IStoryAddView>() {
    /**
     * One model instance per presenter, used by loading, adding and single submitted-series
     * deletion.
     */
    val model: IStoryAddModelImpl = IStoryAddModelImpl()

    /**
     * 加载所有系列数据
     */
    fun loadAllSeries() {
        if (view != null) {
            // onSuccess carries no data, so what the view shows comes from the database query in
            // queryAllLocalStory, not from this callback.
            model.loadAllSeries(object : IStoryAddModel.OnLoadDataListener {
                override fun onSuccess() {
                    //请求成功之后，再将本地数据查询出来，返回给view层进行界面布局
                    queryAllLocalStory()
                }

                override fun onFailed(code: Int) {
                    LogUtil.showError(code)
                }
            })
        }
    }

    /**
     * 查询本地所有系列数据
     */
    fun queryAllLocalStory() {
        if (view != null) {
            // The user id comes from SPUtils with 0L as the fallback, and only series stored under
            // that id are returned.
            val userId = SPUtils[SPUtils.USERID, 0L] as Long
            val series: List<StoryInfoEntity> = DbHelper.queryAllStory(userId)
            // An empty result never reaches the view, so the view keeps whatever it last showed
            // when the user has no series.
            if (series.isNotEmpty()) {
                view?.onLoadSeries(series)
            }
        }
    }

    /**
     * 添加新的系列
     * @param series
     */
    fun addNewSeries(series: StoryInfoEntity) {
        if (view != null) {
            model.addNewSeries(series, object : IStoryAddModel.OnAddSeriesStateListener {
                override fun onSuccess(entity: StoryInfoEntity) {
                    // The view gets the entity passed back by the model, not the argument it was
                    // called with.
                    view?.onAddSeriesSuccess(entity)
                }

                override fun onFailed() {

                }
            })
        }
    }

    /**
     * 删除单个系列
     * @param series
     */
    fun deleteSingleSeries(series: StoryInfoEntity) {
        // The view check applies only to the submitted branch; the local branch below runs and
        // notifies even when no view is attached.
        if (series.isSubmited) {
            if (view != null) {
                //若系列已经发布，则需要调接口删除
                model.deleteSingleSeries(series, object : IStoryAddModel.OnDeleteStateListener {
                    override fun onSuccess() {
                        view?.onDeleteSingleSeries(series)
                    }

                    override fun onFailed(code: Int) {

                    }
                })
            }
        } else {
            //若系列尚未发布，不必调接口删除
            DbHelper.deleteSeriesById(series.storyId)
            //删除系列时，删除对应的所有章节
            val list: List<ChapterInfoEntity> = DbHelper.queryChaptersById(series.storyId)
            // Chapters are looked up by the series' storyId and deleted one at a time, so a series
            // with three chapters costs one series delete plus three chapter deletes.
            for (i in list.indices) {
                DbHelper.deleteChapterById(list[i].chapterId)
            }
            view?.onDeleteSingleSeries(series)
        }
    }

    /**
     * 批量删除系列，本地数据库删除
     * @param list
     */
    fun deleteMultiSeries(list: List<StoryInfoEntity>) {
        // Ids are gathered so the database can remove every series in one transactional call. This
        // path neither contacts the server nor deletes chapters, and it has no view check.
        val ids = ArrayList<Long>()
        for (story in list) {
            ids.add(story.storyId)
        }
        DbHelper.deleteSeriesByIdInTx(ids)
        view?.onDeleteMultiSeries(list)
    }
}
