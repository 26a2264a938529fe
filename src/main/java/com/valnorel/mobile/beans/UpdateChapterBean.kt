/*
 * Mutable holder of chapter fields, each starting null or zero until assigned.
 */
package com.valnorel.mobile.beans

class UpdateChapterBean {
    var id: Long = 0

    var title: String? = null
    var author: String? = null
    var instruction: String? = null

    /**系列ID*/
    var fkSeriesId: Long = 0

    var coverPath: String? = null

    var updateTime: String? = null
}
