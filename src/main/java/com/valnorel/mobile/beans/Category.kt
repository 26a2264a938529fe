/*
 * Holds a category's numeric id, with a nullable name and creation time.
 */
package com.valnorel.mobile.beans

class Category {

    var id: Int = 0
    var name: String? = null
    var createTime: String? = null
}
