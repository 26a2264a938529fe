/*
 * Mutable holder of series fields, each starting null, zero or false until assigned.
 */
package com.valnorel.mobile.beans

class UpdateSeriesBean {
    var id: Long = 0

    var title: String? = null
    var author: String? = null
    var instruction: String? = null
    var coverPath: String? = null
    /**分类id*/
    var fkCategoryId: Int = 0

    /**是否同步作者*/
    var synAuthor: Boolean = false
    var updateTime: String? = null
}
