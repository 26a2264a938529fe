/*
 * Callbacks for locally stored StoryInfoEntity series: the loaded list, one added entity, single
 * or multiple deletions, and failure.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.db.StoryInfoEntity

interface IStoryAddView {

    fun onFailed()

    fun onLoadSeries(list: List<StoryInfoEntity>)

    fun onAddSeriesSuccess(entity: StoryInfoEntity)

    fun onDeleteSingleSeries(series: StoryInfoEntity)

    fun onDeleteMultiSeries(list: List<StoryInfoEntity>)

}
