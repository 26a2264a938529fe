package com.valnorel.mobile.beans

/**
 * fkCategoryId is Int, the same type as Story.fkCategoryId.
 */
class UpdateSeriesBean {
    public var id: Long = 0

    public var title: String? = null
    public var author: String? = null
    public var instruction: String? = null
    public var coverPath: String? = null
    /**分类id*/
    public var fkCategoryId: Int = 0

    /**是否同步作者*/
    public var synAuthor: Boolean = false
    public var updateTime: String? = null
}
