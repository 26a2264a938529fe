/*
 * Requests version information off the main thread and hands the parsed result to the listener on
 * the Android main thread.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.valnorel.mobile.beans.VersionInfo
import com.valnorel.mobile.util.ApiServiceUtil
import okhttp3.ResponseBody
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/***********************************************************************
 * Description:  检查更新实现类
 ***********************************************************************/
class IUpdateModelImpl : IUpdateModel {
    override fun checkUpdate(listener: IUpdateModel.OnLoaddataListener) {
        val observable = ApiServiceUtil.service.checkVersion()
        // subscribeOn runs the request on an IO thread; observeOn makes every callback, including
        // the listener calls, run on the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<ResponseBody>() {
                    override fun onCompleted() {

                    }

                    override fun onNext(t: ResponseBody) {
                        var responseText = t.string()
                        // The version data sits under the result key, so that string is parsed a
                        // second time into VersionInfo.
                        responseText = JSON.parseObject(responseText).getString("result")
                        val versionInfo = JSON.parseObject(responseText,VersionInfo::class.java)
                        listener.onSuccess(versionInfo)
                    }

                    override fun onError(e: Throwable?) {
                        // Failures reach the listener without any detail, since onFailed takes no
                        // argument.
                        listener.onFailed()
                    }
                })
    }
}
