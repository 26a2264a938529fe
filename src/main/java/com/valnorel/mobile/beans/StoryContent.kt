package com.valnorel.mobile.beans

/**存放 故事每行播音的内容 、及出场人物等*/
class StoryContent {
    /**
     * fkStoryId is Long here while Story.id is Int, so matching them needs a conversion.
     */
    var id: Int = 0

    /**章节id*/
    var fkStoryId: Long = 0

    /**路径或者名字*/
    var attribute05: String? = null

    /** 1 || null : 语音  */
    var elementCategory: Int = 0
    /** 0 免费   1 收费  */
    var charge: Int = 0
    /**内容*/
    var content: String? = null

    /**行数*/
    var lineNum: Int = 0
    /**演员*/
    var actor: String? = null


}
