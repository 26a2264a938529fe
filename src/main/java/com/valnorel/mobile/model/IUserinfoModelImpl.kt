/*
 * Fetches the signed-in user's profile and current reading list from the server, and the user's
 * written series from the local database, answering each through a listener. The network calls
 * hand an Rx observable to ApiServiceUtil.execute, read the body as JSON with fastjson and branch
 * on its integer retCode. A transport error ends in onFailed; on code 0 the result JSON is cached
 * through SPUtils before being parsed into beans.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.beans.CurReadStory
import com.valnorel.mobile.beans.UserInfo
import com.valnorel.mobile.beans.UserInfoEvent
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Subscriber

/**
 * Reports results through the listener; some server codes give no callback.
 */
class IUserinfoModelImpl : IUserinfoModel {
    /**
     * On retCode 120 the stored session keys are cleared before the event is posted and onLoginOut
     * runs, so handlers of either see a logged-out state.
     */
    override fun getUserinfo(listener: IUserinfoModel.OnLoginStateListener) {
        val observale = ApiServiceUtil.getService().getUserinfo()
        ApiServiceUtil.execute(observale, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {}
            override fun onError(e: Throwable?) {
                listener.onFailed()
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when(code){
                    0 -> {
                        val json = obj.getString("result")
                        // Caches the raw result text, not the parsed bean, so readers of
                        // SPUtils.USERINFO must parse it again.
                        SPUtils.put(SPUtils.USERINFO, json)
                        val user = JSON.parseObject(json, UserInfo::class.java)
                        listener.onSuccess(user)
                    }
                    1 -> {//通用的失败
                        ToastUtil.toast("通用的失败!")
                        listener.onFailed()
                    }
                    120 -> {//未登录
                        SPUtils.put(SPUtils.LOGINSTATE, false)
                        SPUtils.remove(SPUtils.COOKIE)
                        SPUtils.remove(SPUtils.USERINFO)
                        SPUtils.remove(SPUtils.USERID)
                        // No constructor call here: the code is set on the UserInfoEvent object
                        // itself, and that same object is posted.
                        val event = UserInfoEvent
                        event.code = UserInfoEvent.UPDATE_PHOTO
                        EventBus.getDefault().post(event)
                        listener.onLoginOut()
                    }
                    else -> {
                        listener.onFailed()
                    }
                }
            }

        })
    }

    override fun getCurrentReadList(page: Int, size: Int, listener: IUserinfoModel.OnLoaddatastateListener) {
        val observale = ApiServiceUtil.getService().getCurrentReadList(page, size)
        ApiServiceUtil.execute(observale, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {}
            override fun onError(e: Throwable?) {
                listener.onFailed()
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when(code){
                    0 -> {
                        // The list sits at result.records; its JSON text is cached unchanged, then
                        // parsed into CurReadStory items.
                        val json = obj.getJSONObject("result").getString("records")
                        SPUtils.put(SPUtils.CURREADLIST, json)
                        val list = JSON.parseArray(json, CurReadStory::class.java)
                        listener.onSuccess(list)
                    }
                    else -> {}
                }
            }

        })
    }

    override fun getWriteStoryList(userId: Long, listener: IUserinfoModel.OnLoaddatastateListener) {
        // Reads the local database, not the server; onSuccess fires only when at least one series
        // is found, so an empty result gives no callback.
        val series = DbHelper.queryAllStory(userId)
        if (series.size > 0){
            listener.onSuccess(series)
        }
    }
}
