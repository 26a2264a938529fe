/*
 * Process-wide singleton whose mutable code starts at -1, outside both named constants.
 */
package com.valnorel.mobile.beans

object WriteStoryEvent{
    val UPDATE = 0
    val FINISH_ACTIVITY = 1

    var code = -1
}
