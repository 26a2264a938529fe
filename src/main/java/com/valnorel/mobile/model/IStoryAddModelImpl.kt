/*
 * Implements IStoryAddModel by building requests through ApiServiceUtil and handing each reply to
 * a subscriber that updates DbHelper and then the listener. addNewSeries is the one operation that
 * makes no request.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.util.ApiServiceUtil

class IStoryAddModelImpl : IStoryAddModel {
    override fun loadAllSeries(listener: IStoryAddModel.OnLoadDataListener) {
        val observable = ApiServiceUtil.service.loadAllSeries()
        ApiServiceUtil.execute(observable, LoadAllSeriesSubscriber(listener))
    }

    override fun addNewSeries(series: StoryInfoEntity, listener: IStoryAddModel.OnAddSeriesStateListener) {
        // Adding is local only: the entity is stored and the listener is called synchronously with
        // the same object.
        DbHelper.addStorySeries(series)
        listener.onSuccess(series)
    }

    override fun deleteSingleSeries(series: StoryInfoEntity, listener: IStoryAddModel.OnDeleteStateListener) {
        val map = HashMap<String, String>()
        // The server is addressed by serverstoryId, while DeleteSingleSeriesSubscriber removes the
        // local row by storyId.
        map.put("seriesId", series.serverstoryId.toString())
        val observable = ApiServiceUtil.service.deleteStory(map)
        ApiServiceUtil.execute(observable, DeleteSingleSeriesSubscriber(series, listener))
    }
    override fun deleteMultiSeries(list: MutableList<Long>, listener: IStoryAddModel.OnDeleteStateListener) {
        val map = HashMap<String, String>()
        // The ids are sent as one JSON array string under the same key, so a list of 3 and 7
        // becomes "[3,7]".
        val json = JSONArray.toJSONString(list)
        map.put("seriesId", json)
        val observable = ApiServiceUtil.service.deleteStory(map)
        ApiServiceUtil.execute(observable, DeleteMultiSeriesSubscriber(list,listener))
    }
}
