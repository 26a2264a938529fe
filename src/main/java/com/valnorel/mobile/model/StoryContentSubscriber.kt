/*
 * Turns a story-content reply into a list of StoryContent for the read-story listener.
 * IReadStoryModelImpl uses it for every content request, including those started by checkUpdate
 * and by the login record lookup.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.valnorel.mobile.beans.StoryContent
import okhttp3.ResponseBody
import rx.Subscriber

class StoryContentSubscriber(private val listener: IReadStoryModel.OnLoadDataListener) : Subscriber<ResponseBody>() {

    override fun onError(e: Throwable?) {
        listener.onFailed()
    }

    override fun onCompleted() {

    }

    /**
     * retCode 0 goes to onSuccess; any other code goes to onFailed.
     */
    override fun onNext(t: ResponseBody?) {
        val str = t?.string().toString()
        val jsonObject = JSONObject.parseObject(str)
        val code = jsonObject.getIntValue("retCode")
        when(code){
            0->{
                // storyContent is taken as JSON text and parsed again, so its value must be an
                // array that maps onto StoryContent.
                val contentStr = jsonObject.getJSONObject("result").getString("storyContent")
                val contents = JSONArray.parseArray(contentStr, StoryContent::class.java)
                listener.onSuccess(contents)
            }
            else -> listener.onFailed()
        }
    }

}
