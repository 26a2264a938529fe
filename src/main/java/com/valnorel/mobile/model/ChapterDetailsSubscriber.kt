/*
 * Parses the server reply to a chapter-list request for the read-story listener. A retCode of 0
 * yields the Chapter list, while any other code or a transport error yields onFailed.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.beans.Chapter
import okhttp3.ResponseBody
import rx.Subscriber

class ChapterDetailsSubscriber(private val listener: IReadStoryModel.OnGetchapterListener) : Subscriber<ResponseBody>() {
    override fun onError(e: Throwable?) {
        listener.onFailed()
    }

    override fun onCompleted() {

    }

    override fun onNext(t: ResponseBody?) {
        var str = t?.string().toString()
        val jsonObject = JSON.parseObject(str)
        var code = jsonObject.getIntValue("retCode")
        when(code){
            0->{
                // The stories field is read back as its JSON text and then parsed a second time
                // into Chapter objects.
                str = jsonObject.getJSONObject("result").getString("stories")
                val chapter = JSONArray.parseArray(str, Chapter::class.java)
                listener.onSuccess(chapter)
            }else->{
            listener.onFailed()
        }
        }
    }

}
