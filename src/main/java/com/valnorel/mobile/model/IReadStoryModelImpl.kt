/*
 * Fetches story content, chapter lists and reading records through ApiServiceUtil and reports them
 * to IReadStoryModel listeners, with a story bundled in assets as a fallback. checkUpdate chooses
 * between a server story and the local one, and stores the chosen story's ids and metadata in
 * SPUtils. getStoryContentOnLogin first looks up a saved record and then calls getStoryContent
 * with that record's readLine. Each reply is branched on its JSON retCode inside the subscriber
 * given to ApiServiceUtil.execute.
 */
package com.valnorel.mobile.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.valnorel.mobile.beans.StoryContent
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.StringUtil
import okhttp3.ResponseBody
import rx.Subscriber

class IReadStoryModelImpl : IReadStoryModel {

    /**
     * Writes fixed ids and metadata for the bundled story into preferences before parsing
     * chapter.json, so later SPUtils reads describe the same story that onSuccess delivers. The
     * chapter being read and the last chapter share one id.
     */
    override fun getLocalStory(listener: IReadStoryModel.OnLoadDataListener) {
        SPUtils.put(SPUtils.LOCAL_STORYID, 64)// 连载的ID
        SPUtils.put(SPUtils.LAST_CHAPTER_ID, 78) // 最后一章ID
        SPUtils.put(SPUtils.LOCAL_CHAPTERID, 78)// 正在阅读章节的ID
        SPUtils.put(SPUtils.LOCAL_TITLE, "飘在空中的捉迷藏")// 书名
        SPUtils.put(SPUtils.LOCAL_AUTHOR, "阿木")// 作者
        SPUtils.put(SPUtils.LOCAL_COVER, "2017/07/1499160987207.jpg")// cover

        val json = StringUtil.readJsonFromAssets("chapter.json")
        val contents = JSONArray.parseArray(json, StoryContent::class.java)
        listener.onSuccess(contents)
    }

    override fun getStoryContentOnLogin(chapterId: Int, listener: IReadStoryModel.OnLoadDataListener) {
        val observable = ApiServiceUtil.service.getRecordById(chapterId)
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onError(e: Throwable?) {
                listener.onFailed()
            }

            override fun onCompleted() {

            }

            override fun onNext(t: ResponseBody?) {
                val str = t?.string().toString()
                val jsonObject = JSONObject.parseObject(str)
                val code = jsonObject.getIntValue("retCode")
                when (code) {
                    0 -> {
                        // The record's readLine becomes the size for page 1, so a readLine of 40
                        // gives getStoryContent(chapterId, 1, 40).
                        val readLine = jsonObject.getJSONObject("result").getJSONObject("record").getIntValue("readLine")
                        getStoryContent(chapterId, 1, readLine ,listener)

                    }
                    // Code 120 sets LOGINSTATE to false and removes the stored cookie and user
                    // info before reporting failure.
                    120 -> {
                        SPUtils.put(SPUtils.LOGINSTATE, false)
                        SPUtils.remove(SPUtils.COOKIE)
                        SPUtils.remove(SPUtils.USERINFO)
                        listener.onFailed()
                    }
                    // Code 22 has its own callback, onNorecord. Codes other than 0, 120, 22 and
                    // 200 reach no listener method.
                    22 -> {
                        listener.onNorecord()
                    }
                    200 -> {
                        listener.onFailed()
                    }
                }
            }

        })
    }

    override fun getStoryContent(chapterId: Int, page: Int, size: Int, listener: IReadStoryModel.OnLoadDataListener) {
        val observable = ApiServiceUtil.service.getStoryContent(chapterId, page, size)
        ApiServiceUtil.execute(observable, StoryContentSubscriber(listener))
    }

    override fun getChapteDetials(seriesId: Int, listener: IReadStoryModel.OnGetchapterListener) {
        val observable = ApiServiceUtil.service.getChapters(seriesId)
        ApiServiceUtil.execute(observable, ChapterDetailsSubscriber(listener))
    }

    override fun checkUpdate(listener: IReadStoryModel.OnLoadDataListener) {
        val observable = ApiServiceUtil.service.checkUpdateStory()
        ApiServiceUtil.execute(observable, object : Subscriber<ResponseBody>() {
            override fun onCompleted() {
            }

            override fun onNext(t: ResponseBody?) {
                val str = t?.string().toString()
                var jsonObject = JSON.parseObject(str)
                val code = jsonObject.getIntValue("retCode")
                // Any retCode other than 0 ends here with no listener call.
                when (code) {
                    0 -> {
                        jsonObject = jsonObject.getJSONObject("result")
                        // elementSize from the reply is used as the page size, so the new story is
                        // requested as page 1 of that many elements.
                        val size = jsonObject.getIntValue("elementSize")
                        val changed = jsonObject.getBooleanValue("changed")
                        if (changed) {
                            val story = jsonObject.getJSONObject("story")
                            val chapterId = story.getIntValue("id")
                            getStoryContent(chapterId, 1, size, listener)
                            // These are saved after the request is only started, so they are
                            // already stored before the content arrives.
                            SPUtils.put(SPUtils.LOCAL_STORYID, story.getIntValue("fkSeriesId"))
                            SPUtils.put(SPUtils.LAST_CHAPTER_ID, chapterId)
                            SPUtils.put(SPUtils.LOCAL_CHAPTERID, chapterId)
                            SPUtils.put(SPUtils.LOCAL_TITLE, story.getString("title"))
                            SPUtils.put(SPUtils.LOCAL_AUTHOR, story.getString("author"))
                            SPUtils.put(SPUtils.LOCAL_COVER, story.getString("cover"))
                        }else{
                            // An unchanged story falls back to the bundled local story instead of
                            // asking the server for content.
                            getLocalStory(listener)
                        }

                    }
                }
            }

            override fun onError(e: Throwable?) {
                // A transport error sends onFailed first and then, through getLocalStory,
                // onSuccess with the bundled content, so the listener receives both callbacks in
                // that order.
                listener.onFailed()
                getLocalStory(listener)
            }

        })
    }

    /**
     * Sends the reading-history string as given. Its result only shows up as a ReadEvent posted by
     * UploadStoryHistorySubscriber.
     */
    override fun uploadStoryHistory(stories: String) {
        val observable = ApiServiceUtil.service.uploadStoryRecord(stories)
        ApiServiceUtil.execute(observable, UploadStoryHistorySubscriber())
    }

}
