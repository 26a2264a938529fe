/*
 * Process-wide singleton; code starts at -1, which differs from UPDATE_SERIES's 0.
 */
package com.valnorel.mobile.beans

object UpdateSeriesEvent {
    /**系列更新*/
    val UPDATE_SERIES: Int = 0

    var code: Int = -1

    var seriesId: Long = 0
}
