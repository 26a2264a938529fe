/*
 * Turns locally saved story and chapter entities into multipart uploads, and runs the server calls
 * for deleting, listing and syncing chapters and for checking guide images. Each method builds an
 * observable from ApiServiceUtil.getService() and runs it through ApiServiceUtil.execute with an
 * anonymous Subscriber. Each onNext reads the body as JSON and branches on retCode: 0 is success,
 * and any other value goes to the listener's onFailed unchanged. onError always reports -1. The
 * two submit methods then overwrite the local ids with the server-issued ids and save them through
 * DbHelper before notifying the listener.
 */
package com.valnorel.mobile.model

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.valnorel.mobile.beans.ChapterBean
import com.valnorel.mobile.beans.RoleBean
import com.valnorel.mobile.beans.SeriesBean
import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.beans.UploadBean
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.PhoneUtil
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import rx.Subscriber

/**
 * Holds no fields, so calls share no state. Every method returns at once, and its outcome arrives
 * only through the listener passed in.
 */
class IStoryChaptersModelImpl :IStoryChaptersModel{


    /**
     * Uploads a series and one chapter in a single request. The parts are the role images, then
     * the series cover, then the chapter cover, plus the serialized UploadBean as a text part.
     */
    override fun submit(storyEntity: StoryInfoEntity, chapterEntity: ChapterInfoEntity, listener: IStoryChaptersModel.OnSubmitStateListener) {
        val series = SeriesBean()
        series.id = storyEntity.storyId
        series.title = storyEntity.storyname
        series.author = storyEntity.author
        series.introduction = storyEntity.desc
        series.fkCategoryId = storyEntity.fkCategoryId
        series.createTime = storyEntity.createtime
        series.updateTime = storyEntity.modifytime


        val story = ChapterBean()
        story.id = chapterEntity.chapterId
        story.title = chapterEntity.chaptername
        story.author = chapterEntity.author
        story.introduction = chapterEntity.desc
        story.episode = chapterEntity.episode
        story.createTime = chapterEntity.createtime
        story.updateTime = chapterEntity.modifytime

        // The chapter's content column holds a JSON array of StoryBean elements, which is sent as
        // the upload's element list.
        val list = JSONArray.parseArray(chapterEntity.content, StoryBean::class.java)
        val uploadstory = UploadBean()
        uploadstory.series = series
        uploadstory.story = story
        uploadstory.element = list
        val photolist = ArrayList<MultipartBody.Part>()
        val roleslist = JSONArray.parseArray(chapterEntity.roles, RoleBean::class.java)

        for (role in roleslist) {
            // Roles with an empty image path add no part. Here the part's filename is the bare
            // role name, while submitChapter appends ".jpg".
            if (!TextUtils.isEmpty(role.img)) {
                val file = File(role.img)

                // OkHttp opens the file only when the body is written, so the path is read at send
                // time, not here.
                val imgfile = RequestBody.create(MediaType.parse("image/jpg"), file)
                val part = MultipartBody.Part.createFormData("photo", role.name, imgfile)
                photolist.add(part)
            }
        }
        val json = JSON.toJSONString(uploadstory)

        val file1 = File(storyEntity.storyimg)
        val file2 = File(chapterEntity.chapterimg)


        val requestFile1 = RequestBody.create(MediaType.parse("image/jpg"), file1)
        val requestFile2 = RequestBody.create(MediaType.parse("image/jpg"), file2)


        // Every image part uses the field name "photo", so only the filename tells the covers
        // apart. For episode 3, the chapter cover is named "storyCover3".
        val seriesimgfile = MultipartBody.Part.createFormData("photo", "seriesCover", requestFile1)
        val storyimgfile = MultipartBody.Part.createFormData("photo", "storyCover" + chapterEntity.episode, requestFile2)

        photolist.add(seriesimgfile)
        photolist.add(storyimgfile)

        val contentdata = RequestBody.create(MediaType.parse("text/plain"), json)

        val observable = ApiServiceUtil.getService().uploadLocalStory(photolist, contentdata)
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(responseBody: ResponseBody?) {
                // string() consumes the response body, so it can be read only once.
                val json = responseBody?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        val result = obj.getJSONObject("result")
                        // In the response, "storyId" carries the chapter id and "seriesId" carries
                        // the series id.
                        val chapterId = result.getLong("storyId")
                        val seriesId = result.getLong("seriesId")

                        // The pre-upload ids are captured before the entity fields are
                        // overwritten. The DbHelper update calls receive these old ids together
                        // with the changed entities.
                        val oldstoryId = storyEntity.storyId
                        val oldchapterId = chapterEntity.chapterId
                        storyEntity.storyId = seriesId
                        storyEntity.isSubmited = true
                        // Both rows are marked submitted and put in the CHECKING state.
                        storyEntity.state = Const.CHECKING
                        chapterEntity.storyId = seriesId
                        chapterEntity.chapterId = chapterId
                        chapterEntity.isSubmited = true
                        chapterEntity.state = Const.CHECKING

                        DbHelper.updateSeriesInfo(oldstoryId, storyEntity)
                        DbHelper.updateChapterInfo(oldchapterId, chapterEntity)
                        // The listener is called only after both local rows have been updated.
                        listener.onSuccess(seriesId, chapterId)
                    }
                    else -> {
                        listener.onFailed(code)
                    }
                }
            }
        })
    }

    /**
     * Uploads one chapter without series data. The chapter is tied to its series through
     * fkSeriesId, taken from the chapter's storyId. Only the role images and the chapter cover are
     * sent.
     */
    override fun submitChapter(chapter: ChapterInfoEntity, listener: IStoryChaptersModel.OnSubmitStateListener) {

        val story = ChapterBean()
        story.id = chapter.chapterId
        story.fkSeriesId = chapter.storyId
        story.title = chapter.chaptername
        story.author = chapter.author
        story.introduction = chapter.desc
        story.episode = chapter.episode
        story.createTime = chapter.createtime
        story.updateTime = chapter.modifytime

        val list = JSONArray.parseArray(chapter.content, StoryBean::class.java)
        val uploadstory = UploadBean()

        uploadstory.story = story
        uploadstory.element = list
        val photolist = ArrayList<MultipartBody.Part>()
        val roleslist = JSONArray.parseArray(chapter.roles, RoleBean::class.java)

        for (role in roleslist) {
            if (!TextUtils.isEmpty(role.img)) {
                val file = File(role.img)
                val imgfile = RequestBody.create(MediaType.parse("image/jpg"), file)
                // Here the filename gets a ".jpg" suffix, e.g. role "Mia" becomes "Mia.jpg".
                val part = MultipartBody.Part.createFormData("photo", role.name + ".jpg", imgfile)
                photolist.add(part)
            }
        }
        val json = JSON.toJSONString(uploadstory)
        val file2 = File(chapter.chapterimg)
        val requestFile2 = RequestBody.create(MediaType.parse("image/jpg"), file2)

        // The same "storyCover" + episode naming as in submit lets the server match the cover to
        // this chapter.
        val storyimgfile = MultipartBody.Part.createFormData("photo", "storyCover" + chapter.episode, requestFile2)

        photolist.add(storyimgfile)

        val contentdata = RequestBody.create(MediaType.parse("text/plain"), json)

        val observable = ApiServiceUtil.getService().uploadLocalStory(photolist, contentdata)
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(responseBody: ResponseBody?) {
                val json = responseBody?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        val result = obj.getJSONObject("result")
                        val chapterId = result.getLong("storyId")
                        val seriesId = result.getLong("seriesId")

                        // Only the chapter row is updated here. Its storyId is replaced with the
                        // series id returned by the server.
                        val oldchapterId = chapter.chapterId

                        chapter.storyId = seriesId
                        chapter.chapterId = chapterId
                        chapter.isSubmited = true
                        chapter.state = Const.CHECKING

                        DbHelper.updateChapterInfo(oldchapterId, chapter)
                        listener.onSuccess(seriesId, chapterId)
                    }
                    else -> {
                        listener.onFailed(code)
                    }
                }
            }
        })
    }


    /**
     * The request uses the server-side ids (serverstoryId and serverchapterId). On success, only
     * the local chapter row is removed, by its local chapterId, and the series row stays.
     */
    override fun delete(series: StoryInfoEntity, chapter: ChapterInfoEntity, listener: IStoryChaptersModel.OnDeleteStateListener) {

        val map = HashMap<String, String>()
        map.put("seriesId", series.serverstoryId.toString())
        map.put("storyId", chapter.serverchapterId.toString())

        val observable = ApiServiceUtil.getService().deleteStory(map)
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(responseBody: ResponseBody?) {
                val json = responseBody?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        DbHelper.deleteChapterById(chapter.chapterId)
                        // The same chapter entity is handed back so the caller can drop it from
                        // its own list.
                        listener.onSuccess(chapter)
                    }
                    else -> listener.onFailed(code)
                }
            }
        })
    }

    /**
     * Fetches the chapter list of a series and passes it to the listener without writing it to the
     * database.
     */
    override fun getChaptersList(seriesId: Long, listener: IStoryChaptersModel.OnLoadDataStateListener) {
        val observable = ApiServiceUtil.getService().getAllchaptersById(seriesId)
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(responseBody: ResponseBody?) {
                val json = responseBody?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        val result = obj.getJSONObject("result")
                        // storyList is read back as a JSON string and parsed again into
                        // ChapterBean objects.
                        val json = result.getString("storyList")
                        val list = JSON.parseArray(json, ChapterBean::class.java)
                        listener.onSuccess(list)
                    }
                    else -> {
                        listener.onFailed(code)
                    }
                }
            }
        })
    }

    /**
     * Loads a chapter's elements from result.element. A non-zero retCode goes to onFailed.
     */
    override fun syncStoryContent(chapterId: Long, listener: IStoryChaptersModel.OnSyncStateListener) {
        val observable = ApiServiceUtil.getService().getStoryElement(chapterId)

        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(responseBody: ResponseBody?) {
                val json = responseBody?.string().toString()
                val obj = JSON.parseObject(json)
                val code = obj.getIntValue("retCode")

                when (code) {
                    0 -> {
                        val result = obj.getJSONObject("result")
                        val json = result.getString("element")
                        // Parses into the same StoryBean type that submit reads from a chapter's
                        // content column. The list is passed on without being stored.
                        val list = JSONArray.parseArray(json, StoryBean::class.java)
                        listener.onSuccess(list)
                    }
                    else -> {
                        listener.onFailed(code)
                    }
                }
            }
        })


    }

    /**
     * Asks the server for two guide image names. It reports a change only when the version encoded
     * in the first name matches the installed app version and the name's time token differs from
     * Const.GUIDEGIF_TIME.
     */
    override fun checkGuidegif(listener: IStoryChaptersModel.OnGuidegifChangeListener) {
        val observable = ApiServiceUtil.getService().checkUpdateStory()
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable?) {
                listener.onFailed(-1)
            }

            override fun onNext(responseBody: ResponseBody?) {
                val json = responseBody?.string().toString()
                val obj = JSONObject.parseObject(json)
                val code = obj.getIntValue("retCode")
                when (code) {
                    0 -> {
                        val result = obj.getJSONObject("result")
                        val url1 = result.getString("androidGuide1")
                        val url2 = result.getString("androidGuide2")
                        //解析
                        val nameParts = url1.split("_")
                        // The first name is split on "_". Index 2 is the time token and index 3 is
                        // the version plus the file extension.
                        val time = nameParts[2]
                        var newversion = nameParts[3]
                        val curversion = PhoneUtil.getAppVersion()
                        val dotIndex = newversion.lastIndexOf(".")
                        // Drops the first character and everything from the last dot on. For
                        // example, "v011203.gif" becomes "011203".
                        newversion = newversion.substring(1, dotIndex)
                        // Any suffix after "-" is dropped, so "1.12.3-beta" becomes "1.12.3".
                        val sequence = curversion.split("-")[0]
                        val versionParts = sequence.split(Regex("\\."))
                        // Build a two-digit-per-part version string to compare with the server's
                        var paddedVersion = ""
                        for (i in versionParts.indices) {
                            val partValue = Integer.parseInt(versionParts[i])
                            // Parts from 0 to 9 get a leading zero, so "1.12.3" becomes "01" +
                            // "12" + "03" = "011203". Parts of two or more digits are appended as
                            // they are.
                            if (partValue in 0..9) {
                                paddedVersion += "0" + versionParts[i]
                            } else {
                                paddedVersion += versionParts[i]
                            }
                        }
                        // Both URLs get the Const.GUIDEIMG_URL prefix. If either check fails, the
                        // listener gets false with two empty strings.
                        if (paddedVersion == newversion && time != Const.GUIDEGIF_TIME) {
                            listener.onChanged(true, Const.GUIDEIMG_URL + url1, Const.GUIDEIMG_URL + url2)
                        } else {
                            listener.onChanged(false, "", "")
                        }
                    }
                    else -> {
                        listener.onFailed(code)
                    }
                }
            }
        })
    }
}
