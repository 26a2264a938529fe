/*
 * Sends edits of a series, a chapter or a chapter's plot content to the server through
 * ApiServiceUtil. On a zero retCode, it marks the local entity as submitted and in the
 * Const.CHECKING state, then saves it through DbHelper. The two info updates serialize chosen
 * entity fields to JSON with fastjson and put that body in a multipart map. They attach a cover
 * part only when the image path is non-empty and not a server path. A zero retCode shows a toast
 * before onSuccess; any other value goes to onFailed with that code, and a request error goes to
 * onFailed(-1).
 */
package com.valnorel.mobile.model

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.valnorel.mobile.beans.UpdateChapterBean
import com.valnorel.mobile.beans.UpdateSeriesBean
import com.valnorel.mobile.beans.UpdateSeriesEvent
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.StringUtil
import com.valnorel.mobile.util.ToastUtil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Subscriber
import java.io.File

/***********************************************************************
 * Description:  剧本提交实现类
 ***********************************************************************/
class IStorySubmitModelImpl :IStorySubmitModel{
    /**
     * 修改系列信息
     *
     * @param synAuthor 是否使用头像
     */
    override fun updateSeriesInfo(storyEntity: StoryInfoEntity, synAuthor: Boolean, listener: IStorySubmitModel.OnUpdateSeriesInfoListener) {
        // This map carries only the JSON part, under the key series; the cover travels as a
        // separate optional part.
        val map = mutableMapOf<String,RequestBody>()

        val bean = UpdateSeriesBean()
        // serverstoryId, not a local id, identifies the series to the server.
        bean.id = storyEntity.serverstoryId
        bean.title = storyEntity.storyname
        bean.author = storyEntity.author
        bean.instruction = storyEntity.desc
        bean.fkCategoryId = storyEntity.fkCategoryId
        // updateTime is stamped when the request is built, not taken from the entity.
        bean.updateTime = DateUtil.getCurrentTime()
        bean.synAuthor = synAuthor
        val json = JSONObject.toJSONString(bean)
        val series = ApiServiceUtil.toRequestBody(json)

        //上传的图片
        var seriesCover : MultipartBody.Part? = null
        // Only a non-empty path that StringUtil does not treat as a server path gets uploaded, so
        // a remote cover is not sent again; for example, an empty storyimg leaves seriesCover
        // null.
        if (!TextUtils.isEmpty(storyEntity.storyimg) && !StringUtil.isServerPath(storyEntity.storyimg)) {
            //有一个本地图片
            val requestFile = RequestBody.create(MediaType.parse("image/jpg"),File(storyEntity.storyimg))
            // The form field is cover with the fixed filename seriesCover, and the part is
            // labelled image/jpg.
            seriesCover = MultipartBody.Part.createFormData("cover", "seriesCover",requestFile)
        }

        map.put("series",series)
        // seriesCover may be null when no new local image was chosen.
        val observable = ApiServiceUtil.service.updateSeriesInfo(map,seriesCover)
        ApiServiceUtil.execute(observable,object :Subscriber<ResponseBody>(){
            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val code = JSON.parseObject(json).getIntValue("retCode")
                when(code){
                    0 -> {
                        ToastUtil.toast("提交成功")
                        //更新本地数据
                        storyEntity.isSubmited = true
                        storyEntity.state = Const.CHECKING
                        DbHelper.updateSeriesInfo(storyEntity)
                        //通知系列信息已更新
                        val event = UpdateSeriesEvent
                        event.code = UpdateSeriesEvent.UPDATE_SERIES
                        EventBus.getDefault().post(event)

                        // onSuccess runs after the database write and the event post, so listeners
                        // already see the updated local data.
                        listener.onSuccess()
                    }
                    else ->{
                        // A non-zero retCode passes through unchanged; for example, a retCode of 3
                        // becomes onFailed(3).
                        listener.onFailed(code)
                    }
                }
            }

            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                // Errors delivered to onError carry no retCode, so -1 is passed instead.
                listener.onFailed(-1)
            }
        })
    }

    /**
     * 修改章节信息
     */
    override fun updateChapterInfo(chapterEntity: ChapterInfoEntity, listener: IStorySubmitModel.OnUpdateChapterInfoListener) {
        // Unlike the series request, the JSON goes under the key story, and neither synAuthor nor
        // a category is sent.
        val map = mutableMapOf<String,RequestBody>()
        val bean = UpdateChapterBean()
        bean.id = chapterEntity.chapterId
        bean.title = chapterEntity.chaptername
        bean.author = chapterEntity.author
        bean.instruction = chapterEntity.desc
        bean.updateTime = DateUtil.getCurrentTime()
        val json = JSONObject.toJSONString(bean)
        val body = ApiServiceUtil.toRequestBody(json)
        map.put("story",body)

        //上传的图片
        var chapterCover : MultipartBody.Part? = null
        // Follows the same local-path rule as the series cover, applied to chapterimg.
        if (!TextUtils.isEmpty(chapterEntity.chapterimg) && !StringUtil.isServerPath(chapterEntity.chapterimg)) {
            //有一个本地图片
            val requestFile = RequestBody.create(MediaType.parse("image/jpg"),File(chapterEntity.chapterimg))
             // Uses the field cover again, but with the filename storyCover.
             chapterCover =  MultipartBody.Part.createFormData("cover", "storyCover",requestFile)
        }
        val observable = ApiServiceUtil.service.updateChapterInfo(map,chapterCover)
        ApiServiceUtil.execute(observable, object :Subscriber<ResponseBody>(){
            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val code = JSON.parseObject(json).getIntValue("retCode")
                when(code){
                    0 -> {
                        ToastUtil.toast("提交成功")
                        //更新本地信息
                        chapterEntity.isSubmited = true
                        // Follows the same post-success update as the series path, but no event is
                        // posted, so only the listener learns of the change.
                        chapterEntity.state = Const.CHECKING
                        DbHelper.updateChapterInfo(chapterEntity)

                        listener.onSuccess()
                    }
                    else ->{
                        listener.onFailed(code)
                    }
                }
            }

            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }
        })
    }

    /**
     * 修改剧情
     */
    override fun updateStoryElement(chapter: ChapterInfoEntity, listener: IStorySubmitModel.OnUpdateContentListener) {
        // This list stays empty, so the request carries no file parts, only the content body.
        val list = mutableListOf<MultipartBody.Part>()
        // The chapter's content string is sent as the body as is, without being wrapped in a bean.
        val body = ApiServiceUtil.toRequestBody(chapter.content)
        val observable = ApiServiceUtil.service.updateStoryElement(chapter.chapterId,list,body)
        ApiServiceUtil.execute(observable,object : Subscriber<ResponseBody>() {
            override fun onNext(t: ResponseBody?) {
                val json = t?.string().toString()
                val code = JSON.parseObject(json).getIntValue("retCode")
                when(code){
                    0 -> {
                        ToastUtil.toast("提交成功")
                        //更新本地信息
                        chapter.isSubmited = true
                        chapter.state = Const.CHECKING
                        // Saved through updateChapterInfo, the same as for chapter info edits.
                        DbHelper.updateChapterInfo(chapter)

                        listener.onSuccess()
                    }
                    else ->{
                        listener.onFailed(code)
                    }
                }
            }

            override fun onCompleted() {


            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }
        })

    }
}
