/*
 * Fetches one page of other works in a category, parses result.series into Story objects with
 * fastjson, and hands them to the listener in rows of at most three.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.util.ApiServiceUtil
import okhttp3.ResponseBody
import rx.Subscriber

class IOtherStoryModelImpl : IOtherStoryModel {
    override fun loadOtherStory(categoryId: Int, page: Int, size: Int, listener: IOtherStoryModel.OnLoadDataListener) {
        val observable = ApiServiceUtil.getService().getOtherStory(categoryId,page,size)
        ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
            override fun onCompleted() {

            }

            // Network errors and non-zero retCode go to onFailed.
            override fun onError(e: Throwable?) {
                listener.onFailed()
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val storyobj = JSON.parseObject(json)
                val retcode = storyobj.getIntValue("retCode")
                when (retcode) {
                    0 -> {
                        val resultObj = storyobj.getJSONObject("result")
                        // series is read as a raw string and then parsed again into Story objects
                        // with JSONArray.parseArray.
                        val seriesstring = resultObj.getString("series")
                        val seriesList = JSONArray.parseArray(seriesstring, Story::class.java)
                        val groups = ArrayList<ArrayList<Story>>()
                        // group always refers to the last list added to groups, so each story is
                        // appended to the current row.
                        var group: ArrayList<Story> = ArrayList()
                        //每三个作品分为一组
                        for ((index, series) in seriesList.withIndex()) {
                            // A new row starts at every index divisible by three. Seven stories
                            // give rows of 3, 3 and 1, and an empty series list gives no rows but
                            // still calls onSuccess.
                            if (index % 3 == 0) {
                                group = ArrayList()
                                groups.add(group)
                            }

                            group.add(series)
                        }

                        listener.onSuccess(groups)
                    }
                    else -> {
                        listener.onFailed()
                    }
                }
            }
        })
    }
}
