/*
 * Finishes a batch delete. When the server answers retCode 0, the same ids are removed locally
 * through DbHelper.deleteSeriesByIdInTx and onSuccess follows. Otherwise onFailed gets the server
 * code, or -1 for a transport error.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.db.DbHelper
import okhttp3.ResponseBody
import rx.Subscriber

class DeleteMultiSeriesSubscriber(private val list: MutableList<Long>, private val listener: IStoryAddModel.OnDeleteStateListener) : Subscriber<ResponseBody>() {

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
                // Local rows are removed only after the server confirms, so a refused request
                // leaves the database as it was.
                DbHelper.deleteSeriesByIdInTx(list)
                listener.onSuccess()
            }
            else -> {
                listener.onFailed(code)
            }
        }
    }
}
