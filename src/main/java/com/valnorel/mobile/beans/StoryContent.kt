package com.valnorel.mobile.beans

/**存放 故事每行播音的内容 、及出场人物等*/
class StoryContent {
    /**
     * fkStoryId is Long here while Story.id is Int, so matching them needs a conversion.
     */
    public var id: Int = 0

    /**章节id*/
    public var fkStoryId: Long = 0

    /**路径或者名字*/
    public var attribute05: String? = null

    /** 1 || null : 语音  */
    public var elementCategory: Int = 0
    /** 0 免费   1 收费  */
    public var charge: Int = 0
    /**内容*/
    public var content: String? = null

    /**行数*/
    public var lineNum: Int = 0
    /**演员*/
    public var actor: String? = null


}
