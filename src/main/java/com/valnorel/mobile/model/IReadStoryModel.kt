/*
 * Declares the reading operations: chapter content by page, the chapter list of a series, update
 * checks, uploading history passed as a string, and loading local or logged-in content. Every
 * content result uses OnLoadDataListener, which adds onNorecord beside success and failure.
 */
package com.valnorel.mobile.model

import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.StoryContent

interface IReadStoryModel {

    fun getStoryContent(chapterId:Int, page:Int, size:Int,listener: OnLoadDataListener)
    fun getChapteDetials(seriesId:Int,listener:OnGetchapterListener)
    fun checkUpdate(listener:OnLoadDataListener)
    fun uploadStoryHistory(stories:String)
    fun getLocalStory(listener:OnLoadDataListener)
    fun getStoryContentOnLogin(chapterId: Int,listener:OnLoadDataListener)

    interface OnLoadDataListener{
        fun onSuccess(list:List<StoryContent>)
        fun onFailed()
        fun onNorecord()
    }

    interface OnGetchapterListener{
        fun onSuccess(list:List<Chapter>)
        fun onFailed()
    }

}
