/*
 * Logs the user out through the remote API and reports the result to a LoginStateListener. On
 * retCode 0 it calls onSuccess, then clears the stored login flag, cookie and user info in SPUtils
 * and posts a UserInfoEvent on the default EventBus. Any other retCode, or a request error, calls
 * onFailed and leaves the stored state unchanged.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.beans.UserInfoEvent
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.SPUtils
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Subscriber

class ILoginoutModelImpl : ILoginoutModel {
    override fun loginOut(listener: ILoginoutModel.LoginStateListener) {
        val observable = ApiServiceUtil.getService().loginOut()
        ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed()
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val messageobj = JSON.parseObject(json)
                when (messageobj.getIntValue("retCode")) {
                    0 -> {
                        // onSuccess runs before the login flag, cookie and user info are cleared,
                        // so the listener still finds them stored during the callback.
                        listener.onSuccess()
                        SPUtils.put(SPUtils.LOGINSTATE, false)
                        SPUtils.remove(SPUtils.COOKIE)
                        SPUtils.remove(SPUtils.USERINFO)
                        val info = UserInfoEvent.apply {
                            code = UserInfoEvent.UPDATE_PHOTO
                        }

                        EventBus.getDefault().post(info)
                    }
                    else -> {
                        listener.onFailed()
                    }
                }
            }

        })
    }



}
