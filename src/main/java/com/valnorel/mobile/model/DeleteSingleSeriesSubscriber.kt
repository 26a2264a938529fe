/*
 * Finishes a single-series delete. The local row keyed by the entity's storyId is removed only on
 * retCode 0, and onSuccess follows. A nonzero code is passed on unchanged, and a transport error
 * arrives as -1.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import okhttp3.ResponseBody
import rx.Subscriber

class DeleteSingleSeriesSubscriber(private val series: StoryInfoEntity, private val listener: IStoryAddModel.OnDeleteStateListener) : Subscriber<ResponseBody>() {
    override fun onError(e: Throwable?) {
        listener.onFailed(-1)
    }

    override fun onCompleted() {
    }

    override fun onNext(t: ResponseBody?) {
        val str = t?.string().toString()
        val code = JSON.parseObject(str).getIntValue("retCode")
        when (code) {
            0 -> {
                DbHelper.deleteSeriesById(series.storyId)
                listener.onSuccess()
            }
            else -> {
                listener.onFailed(code)
            }
        }
    }

}
