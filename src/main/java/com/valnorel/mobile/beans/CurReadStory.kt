/*
 * Mutable record linking series, story and user ids to readLine, episode and chargeTime counters,
 * all defaulting to zero.
 */
package com.valnorel.mobile.beans

class CurReadStory {

    var id: Int = 0
    var fkSeriesId: Int = 0
    var title = ""
    var author = ""
    var cover = ""
    var fkUserId: Int = 0
    var fkStoryId: Int = 0
    var readLine: Int = 0
    var episode: Int = 0
    var chargeTime: Int = 0
    var updateTime = ""
    var createTime = ""
}
