package com.valnorel.mobile.util

import android.support.v7.widget.RecyclerView

/**
 * Asks the owner of the ItemTouchHelper to start dragging a row.
 */
interface StartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
