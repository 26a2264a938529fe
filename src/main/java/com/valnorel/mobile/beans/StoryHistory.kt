/*
 * Records playback progress for a story: which line was last read.
 */
package com.valnorel.mobile.beans

/**剧本播放记录*/
class StoryHistory {
    /**剧目id*/
    var fkStoryId:Int=0

    var fkSeriesId:Int=0

    /**最后一次阅读到第几行*/
    var readLine:Int=0

    var chargeTime = 0L

    var updateTime = ""
}
