package com.valnorel.mobile.model

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.valnorel.mobile.beans.UserInfo
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.FileUtil
import com.valnorel.mobile.util.SPUtils
import java.io.File
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import rx.Observable
import rx.Subscriber

/**
 * Uploads a user's edited profile to the API service, either as plain fields or with a photo file
 * attached, and reports the outcome to a listener. The fields are URL-encoded into a map, and
 * whether a photo path is set decides which request observable is used. A subscriber passed to
 * ApiServiceUtil.execute reads retCode. On success it also stores the current time under
 * SPUtils.ICON_MODIFYTIME and deletes the local photo file.
 */
class IEditInfoModelImpl : IEditInfoModel {
    override fun updateInfo(user: UserInfo, listener: IEditInfoModel.OnStateListener) {
        // Values are URL-encoded before they go into the map. Email is sent only when it is
        // non-empty, while name, nickname and sign are always included.
        val map = hashMapOf<String, String>()
        map.put("name", URLEncoder.encode(user.name, "UTF-8"))
        map.put("nickname", URLEncoder.encode(user.nickname, "UTF-8"))
        if (!TextUtils.isEmpty(user.email)) {
            map.put("email", URLEncoder.encode(user.email))
        }
        map.put("sign", URLEncoder.encode(user.sign, "UTF-8"))
        val call: Observable<ResponseBody>
        // A non-empty photo path selects the multipart call, which sends the file as form part
        // "photo" with type image/png under its own file name.
        if (!TextUtils.isEmpty(user.photo)) {
            val file = File(user.photo)
            val requestFile = RequestBody.create(MediaType.parse("image/png"), file)
            val body = MultipartBody.Part.createFormData("photo", file.name, requestFile)
            call = ApiServiceUtil.service.updateUserInfoWithphoto(map, body)
        } else {
            call = ApiServiceUtil.service.updateUserInfo(map)
        }
        val subscriber = object : Subscriber<ResponseBody>() {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable?) {
                // -1 marks errors raised without a parsed response, while server-side failures
                // pass their own retCode instead.
                listener.onFailed(-1)
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val code = JSON.parseObject(json).getIntValue("retCode")
                when (code) {
                    0 -> {
                        listener.onSuccess()
                        SPUtils.put(SPUtils.ICON_MODIFYTIME, DateUtil.getCurrentTime())
                        if (!TextUtils.isEmpty(user.photo)) {
                            FileUtil.delete(File(user.photo))
                        }
                    }
                    else -> {
                        listener.onFailed(code)
                    }
                }
            }
        }
        ApiServiceUtil.execute(call, subscriber)
    }
}
