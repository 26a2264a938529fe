package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.util.ApiServiceUtil
import okhttp3.ResponseBody
import rx.Subscriber

/**
 * Fetches the hot story list from the API service and reports it to a listener. The request and a
 * subscriber go to ApiServiceUtil.execute. On retCode 0 the subscriber converts result.hotStory
 * into Chapter objects and passes them to onSuccess. Other codes and errors both call onFailed.
 */
class IHotStoryModelImp : IHotStoryModel {
    override fun getHotStory(listener: IHotStoryModel.OnLoadDataComplete) {
        val observale = ApiServiceUtil.service.getHotStory()

        val subscriber: Subscriber<ResponseBody> = object : Subscriber<ResponseBody>() {
            override fun onCompleted() {

            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val jsonObject = JSON.parseObject(json)
                when (jsonObject.getIntValue("retCode")) {
                    0 -> {
                        val result = jsonObject.getJSONObject("result")
                        val hotStory = result.getString("hotStory")
                        // The hot stories are parsed into the Chapter type, the same type used for
                        // a series' chapter list.
                        val hot = JSON.parseArray(hotStory, Chapter::class.java)
                        listener.onSuccess(hot)
                    }
                    else -> {
                        listener.onFailed()
                    }
                }
            }

            override fun onError(e: Throwable?) {
                listener.onFailed()
            }
        }

        ApiServiceUtil.execute(observale, subscriber)
    }
}
