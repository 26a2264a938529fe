/*
 * After a history upload, a retCode of 0 posts a ReadEvent carrying UPDATE_CURREAD on the default
 * EventBus. Other codes and transport errors are ignored.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.beans.ReadEvent
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Subscriber

class UploadStoryHistorySubscriber : Subscriber<ResponseBody>() {

    override fun onError(e: Throwable?) {
    }

    override fun onCompleted() {

    }

    override fun onNext(t: ResponseBody?) {
        val str = t?.string().toString()
        val code = JSON.parseObject(str).getIntValue("retCode")
        when(code){
            0->{
                // ReadEvent is used without a constructor call, so this sets code on one shared
                // instance that every post sends.
                val event = ReadEvent
                event.code = ReadEvent.UPDATE_CURREAD
                EventBus.getDefault().post(event)
            }
        }
    }

}
