/*
 * Bundles a series, a chapter and a list of StoryBean elements, all nullable.
 */
package com.valnorel.mobile.beans

class UploadBean {

    var series: SeriesBean? = null

    var story: ChapterBean? = null

    var element: List<StoryBean>? = null
}
