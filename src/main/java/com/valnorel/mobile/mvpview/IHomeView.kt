/*
 * Home screen callbacks; loaded stories arrive grouped as a list of lists.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.Story

interface IHomeView {
    fun showDialog()

    fun onLoaddataComplete(list: ArrayList<ArrayList<Story>>)

    fun onFailed()
}
