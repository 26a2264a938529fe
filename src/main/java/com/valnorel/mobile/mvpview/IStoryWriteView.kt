/*
 * Writing view callbacks: it shares the checking, submit and guide-gif signals with the submit
 * view and adds synced content.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.StoryBean

interface IStoryWriteView {

    fun onChecking()

    fun onSyncContent(list: List<StoryBean>)

    fun onSubmitSuccess(seriesId: Long, chapterId: Long)

    fun onGuidegifChanged(state: Boolean, url1: String, url2: String)

    fun onGetgifFailed()
}
