/*
 * Delivers other stories to the view, grouped as a list of lists.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.Story

interface IOtherStoryView {
    fun onLoaddataComplete(list: ArrayList<ArrayList<Story>>)
}
