package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.util.ApiServiceUtil
import okhttp3.ResponseBody
import rx.Subscriber

/**
 * Fetches the chapter list for one series from the API service and hands it to the caller's
 * listener. The request observable and a subscriber are passed to ApiServiceUtil.execute. The
 * subscriber reads the body as JSON and calls onSuccess only when retCode is 0, and onFailed
 * otherwise.
 */
class IChapterDetialModelImpl : IChapterDetialModel {
    override fun getChapteDetials(seriesId: Int, listener: IChapterDetialModel.OnGetchapterListener) {
        val call = ApiServiceUtil.service.getChapters(seriesId)
        val subscriber: Subscriber<ResponseBody> = object : Subscriber<ResponseBody>() {
            override fun onCompleted() {
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        // On success the chapters sit under result.stories, which is parsed as a
                        // JSON array of Chapter objects.
                        val json = obj.getJSONObject("result").getString("stories")
                        val list = JSONArray.parseArray(json, Chapter::class.java)
                        listener.onSuccess(list)
                    }
                    else -> {
                        listener.onFailed()
                    }
                }
            }

            override fun onError(e: Throwable?) {
                // Transport and stream errors end in the same onFailed call as a nonzero retCode,
                // so the listener cannot tell them apart.
                listener.onFailed()
            }
        }
        ApiServiceUtil.execute(call, subscriber)
    }
}
