/*
 * Drives SMS-code login against the remote API: one call requests a code, the other verifies it
 * and, on retCode 0, stores the returned step key, user id and logged-in flag in SPUtils. A
 * successful verification then uploads device details and local reading records and posts a
 * UserInfoEvent. Each request runs through ApiServiceUtil.execute with an RxJava Subscriber whose
 * onNext parses the body with fastjson and branches on retCode.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.beans.StoryHistory
import com.valnorel.mobile.beans.UserInfoEvent
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryHistoryEntity
import com.valnorel.mobile.ui.TimerActivity
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.PhoneUtil
import com.valnorel.mobile.util.SPUtils
import android.util.Log
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Subscriber

class ILoginModelImpl : ILoginModel {
    /**
     * Asks the server to send a code to mobile; retCode 0 calls onSuccess, and any other value is
     * passed to onFailed unchanged.
     */
    override fun getSmscode(mobile: String, listener: ILoginModel.OnLoginStateListener) {
        val observable = ApiServiceUtil.getService().getSmsCode(mobile)
        ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                // -1 is the code used when the request reports an error through onError, as
                // opposed to a retCode sent by the server.
                listener.onFailed(-1)
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val messageobj = JSON.parseObject(json)
                when (messageobj.getIntValue("retCode")) {
                    0 -> listener.onSuccess()
                    else -> {
                        listener.onFailed(messageobj.getIntValue("retCode"))
                    }
                }
            }

        })
    }

    //校验验证码，成功后保存登录信息并上传设备信息和阅读记录
    override fun checkSmscode(mobile: String, smscode: String, listener: ILoginModel.OnLoginStateListener) {
        val observable = ApiServiceUtil.getService().checkSmsCode(mobile, smscode)
        ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val messageobj = JSON.parseObject(json)
                when (messageobj.getIntValue("retCode")) {
                    0 -> {
                        // onSuccess fires before the key, user id and login flag below are stored,
                        // so a listener reading them from SPUtils inside the callback still sees
                        // the earlier values.
                        listener.onSuccess()
                        val resultObj = messageobj.getJSONObject("result")
                        val nextStepKey = resultObj.getString("nextStepKey")
                        val userId = resultObj.getJSONObject("user").getLongValue("id")
                        // Must be stored before uploadDeviceInfo runs, because it reads
                        // NEXTSTEPKEY back from SPUtils for its nextStepKey field.
                        SPUtils.put(SPUtils.NEXTSTEPKEY, nextStepKey)
                        SPUtils.put(SPUtils.USERID, userId)
                        SPUtils.put(SPUtils.LOGINSTATE, true)
                        uploadDeviceInfo()
                        uploadReadRecord()
                        // Sets code on the shared UserInfoEvent instance and posts it on the
                        // default EventBus; logout posts the same event with the same code.
                        val info = UserInfoEvent.apply {
                            code = UserInfoEvent.UPDATE_PHOTO
                        }
                        EventBus.getDefault().post(info)
                    }
                    else -> {
                        listener.onFailed(messageobj.getIntValue("retCode"))
                    }
                }
            }
        })
    }

    /**
     * Gathers device details from PhoneUtil plus the stored nextStepKey, which is an empty string
     * if none is stored, into one string map and sends it. Neither the reply body nor an error is
     * examined, and no listener learns the outcome.
     */
    fun uploadDeviceInfo() {
        val nextkey = SPUtils.get(SPUtils.NEXTSTEPKEY, "") as String
        val hashMap = HashMap<String, String>()
        hashMap.put("nextStepKey", nextkey)
        hashMap.put("appVersion", PhoneUtil.getAppVersion())
        hashMap.put("identifier", PhoneUtil.getMac())
        hashMap.put("os", "2")
        hashMap.put("osVersion", PhoneUtil.getOsVersion())
        hashMap.put("operator", PhoneUtil.getProvidersName().toString())
        hashMap.put("networkType", PhoneUtil.getNetWorkTypeValue().toString())
        hashMap.put("phoneType", PhoneUtil.getBrand())
        val observable = ApiServiceUtil.getService().uploadDeviceInfo(hashMap)
        ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
            override fun onCompleted() {

            }

            override fun onNext(t: ResponseBody?) {
               Log.i("tag","登录成功,上传设备信息成功")
            }

            override fun onError(e: Throwable?) {
            }
        })
    }

    /**
     * Uploads every local reading record as one JSON array. The sent rows are deleted only when
     * the reply has retCode 0, so after any failure they stay for the next call.
     */
    fun uploadReadRecord() {
        //获取数据库中的所有阅读记录
        val recordList = DbHelper.getDao().queryBuilder(StoryHistoryEntity::class.java).list()
        // With no stored records, no request is made.
        if (recordList.size > 0) {

            val historyList = ArrayList<StoryHistory>()
            // Each entity becomes one StoryHistory: id fills the series id, lastchapterid the
            // story id and lastposition the read line.
            for (i in 0..recordList.size - 1) {
                val storyHistory = StoryHistory()
                storyHistory.fkSeriesId = recordList.get(i).id.toInt()
                storyHistory.fkStoryId = recordList.get(i).lastchapterid.toInt()
                storyHistory.readLine = recordList.get(i).lastposition
                // chargeTime takes the same TimerActivity.lefttime for every record, and
                // updateTime is the moment of upload, not of reading.
                storyHistory.chargeTime = TimerActivity.lefttime
                storyHistory.updateTime = DateUtil.getCurrentTime()
                historyList.add(storyHistory)

            }
            val json = JSONArray.toJSONString(historyList)
            val observable = ApiServiceUtil.getService().uploadStoryRecord(json)
            ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
                override fun onCompleted() {

                }

                override fun onError(e: Throwable?) {
                }

                override fun onNext(t: ResponseBody?) {
                    val json = t?.string().toString()
                    val messageobj = JSON.parseObject(json)
                    when (messageobj.getIntValue("retCode")) {
                        // Deletes exactly the entities queried before the upload, so records
                        // written while the request was in flight stay for the next call.
                        0 -> {
                        //删除数据库中已上传的记录
                            DbHelper.getDao().storyHistoryEntityDao.deleteInTx(recordList)
                        }
                        else -> {
                        }
                    }
                }

            })
        }
    }
}
