/*
 * Submit view callbacks; a successful submit reports both the series id and the chapter id as Long
 * values.
 */
package com.valnorel.mobile.mvpview

interface IStorySubmitView {

    fun onChecking()

    fun onSubmitSuccess(seriesId: Long, chapterId: Long)

    fun onGuidegifChanged(state: Boolean, url1: String, url2: String)

    fun onGetgifFailed()

    fun onFailed()

    fun onUpdateChapter()

    fun onUpdateSeries()
}
