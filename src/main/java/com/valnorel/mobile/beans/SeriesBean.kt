/*
 * Mutable series record whose text fields are all nullable, so readers must handle null; numbers
 * default to zero.
 */
package com.valnorel.mobile.beans

class SeriesBean {

    var id: Long = 0
    var title: String? = null
    var type: String? = null
    var introduction: String? = null
    var author: String? = null
    var status: Int = 0
    var cover: String? = null
    var charge: Int = 0
    var fkCategoryId: Int = 0
    var createTime: String? = null
    var updateTime: String? = null
}
