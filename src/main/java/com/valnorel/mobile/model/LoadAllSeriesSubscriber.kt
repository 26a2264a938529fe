/*
 * Mirrors the server's series list into the local database. On retCode 0, each entry in
 * result.seriesList becomes a StoryInfoEntity saved with DbHelper.addStorySeries, and onSuccess
 * fires after the loop. Other codes go to onFailed, and a transport error arrives as -1.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.SPUtils
import okhttp3.ResponseBody
import rx.Subscriber

class LoadAllSeriesSubscriber(private val listener: IStoryAddModel.OnLoadDataListener) : Subscriber<ResponseBody>() {

    override fun onError(e: Throwable?) {
        listener.onFailed(-1)
    }

    override fun onCompleted() {
    }

    override fun onNext(t: ResponseBody?) {
        val str = t?.string().toString()
        var jsonObject = JSON.parseObject(str)
        val code = jsonObject.getIntValue("retCode")
        when (code) {
            0 -> {
                // Every entity gets the user id read from preferences, with 0L given as the
                // default.
                val userId = SPUtils.get(SPUtils.USERID, 0L) as Long
                val arr = jsonObject.getJSONObject("result").getJSONArray("seriesList")
                for (item in arr) {
                    val storyEntity = StoryInfoEntity()
                    // jsonObject is reused for the current item, so the outer response object is
                    // no longer reachable through it after this point.
                    jsonObject = item as JSONObject
                    // The server id fills both storyId and serverstoryId, so a row loaded here has
                    // equal local and server ids.
                    storyEntity.storyId = jsonObject.getLongValue("id")
                    storyEntity.userId = userId
                    storyEntity.storyname = jsonObject.getString("title")
                    // The cover value from the server is stored with Const.IMGBAEURL prefixed to
                    // it.
                    storyEntity.storyimg = Const.IMGBAEURL + jsonObject.getString("cover")
                    storyEntity.author = jsonObject.getString("author")
                    storyEntity.desc = jsonObject.getString("introduction")
                    storyEntity.state = jsonObject.getIntValue("status")
                    storyEntity.fkCategoryId = jsonObject.getIntValue("fkCategoryId")
                    storyEntity.createtime = jsonObject.getString("createTime")
                    storyEntity.modifytime = jsonObject.getString("updateTime")
                    storyEntity.updatetime = jsonObject.getString("updateTime")
                    // isSubmited is set to true for every row that comes from this list.
                    storyEntity.isSubmited = true
                    storyEntity.serverstoryId = jsonObject.getLongValue("id")
                    DbHelper.addStorySeries(storyEntity)
                }
                listener.onSuccess()
            }else -> listener.onFailed(code)
        }
    }
}
