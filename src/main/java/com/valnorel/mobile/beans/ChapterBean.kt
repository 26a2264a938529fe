/*
 * Mutable chapter record like Chapter, but with Long ids and an extra attribute04 text field, and
 * it is not Parcelable.
 */
package com.valnorel.mobile.beans

class ChapterBean {

    var id: Long = 0
    var title = ""
    var introduction = ""
    var author = ""
    var status: Int = 0
    var attribute04 = ""
    var cover = ""
    var charge: Int = 0
    var fkSeriesId: Long = 0
    var episode: Int = 0
    var recommend: Int = 0
    var createTime = ""
    var updateTime = ""
    var readCount: Int = 0
    var likeCount: Int = 0
}
