/*
 * Mutable role entry whose index starts at 1, with a nullable name and img.
 */
package com.valnorel.mobile.beans

class RoleBean {
    var index:Int =1
    var name: String? = null
    var img: String? = null
}
