/*
 * Singleton with a shared mutable code, -1 until set, compared against LOGIN_SUCCESS.
 */
package com.valnorel.mobile.beans

object LoginEvent {
    val LOGIN_SUCCESS = 0

    var code = -1
}
