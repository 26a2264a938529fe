/*
 * Callbacks for moving and removing RecyclerView items, each returning a Boolean.
 */
package com.valnorel.mobile.util

/**
 * RecyclerView Item 滑动、长按事件的接口
 */
interface ItemTouchMoveListener {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemRemove(position: Int): Boolean
}
