package com.valnorel.mobile.beans

/**
 * Any of series, story or element may be left null.
 */
class UploadBean {

    public var series: SeriesBean? = null

    public var story: ChapterBean? = null

    public var element: List<StoryBean>? = null
}
