package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.util.ApiServiceUtil
import okhttp3.ResponseBody
import rx.Subscriber

/**
 * Loads one page of home stories from the API service and delivers them to the listener grouped
 * into rows. A subscriber passed to ApiServiceUtil.execute parses the body and treats retCode 0 as
 * success. It then reads result.homeStory as a Story array and splits it into rows of up to three.
 * Any other code, or an error, calls onFailed.
 */
class IHomeDataModelImpl : IHomeDataModel {
    override fun loadData(page: Int, size: Int, listener: IHomeDataModel.OnLoadDataListener) {
        val call = ApiServiceUtil.service.getHomeData(page, size)
        val subscriber: Subscriber<ResponseBody> = object : Subscriber<ResponseBody>() {
            override fun onError(e: Throwable?) {
                listener.onFailed()
            }

            override fun onCompleted() {

            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        val json = obj.getJSONObject("result").getString("homeStory")

                        val list = JSONArray.parseArray(json, Story::class.java)
                        var result = ArrayList<ArrayList<Story>>()

                        // Group the stories into rows of three
                        var temp: ArrayList<Story>? = null
                        // A new row starts at index 0, 3, 6 and so on, and is added to result
                        // before it is filled. For 7 stories this gives rows of 3, 3 and 1, and an
                        // empty list gives no rows.
                        list.forEachIndexed { index, story ->
                            if (index % 3 == 0) {
                                temp = ArrayList<Story>()
                                result.add(temp!!)
                            }
                            temp?.add(story)
                        }

                        listener.onSuccess(result)
                    }
                    else -> {
                        listener.onFailed()
                    }
                }
            }

        }
        ApiServiceUtil.execute(call, subscriber)
    }
}
