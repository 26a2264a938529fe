/*
 * Process-wide singleton; code starts at -1, matching none of the three constants.
 */
package com.valnorel.mobile.beans

object UserInfoEvent {
    val UPDATE_USERINFO: Int = 0

    var UPDATE_PHOTO: Int = 1
        private set
    var SELECT_PHOTO: Int = 2
        private set
    var code: Int = -1

    var photo: String? = null
}
