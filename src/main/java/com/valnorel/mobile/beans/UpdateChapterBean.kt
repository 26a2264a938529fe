package com.valnorel.mobile.beans

/**
 * fkSeriesId is Long, the same type as UpdateSeriesEvent.seriesId.
 */
class UpdateChapterBean {
    public var id: Long = 0

    public var title: String? = null
    public var author: String? = null
    public var instruction: String? = null

    /**系列ID*/
    public var fkSeriesId: Long = 0

    public var coverPath: String? = null

    public var updateTime: String? = null
}
