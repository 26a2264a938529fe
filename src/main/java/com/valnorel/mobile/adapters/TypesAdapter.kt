/*
 * Lists categories as colored cells, followed by two extra cells: a search entry and an empty one.
 * Clicks on any cell are reported by adapter position. onBindViewHolder picks the cell kind from
 * the position relative to getItemCount, which is items.size + 2. Each bind attaches a new click
 * listener carrying that position, which forwards to the listener registered through
 * setOnRecyclerviewItemClickListener.
 */
package com.valnorel.mobile.adapters

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Category
import com.valnorel.mobile.views.ColorTextView

class TypesAdapter(val items: MutableList<Category>) : RecyclerView.Adapter<TypesAdapter.ViewHolder>() {
    var listener: OnRecyclerviewItemClickListener? = null
    val bgcolors = listOf(R.color.itemcolor1, R.color.itemcolor2, R.color.itemcolor3, R.color.itemcolor4, R.color.itemcolor5, R.color.itemcolor6, R.color.itemcolor7,R.color.itemcolor8)
    /**
     * Paired by index with bgcolors. Both hold eight entries, which repeat from the ninth
     * category on.
     */
    val textcolors = listOf(Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE,Color.BLACK, Color.WHITE)
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.types_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // the two extra trailing items are the search entry and an empty cell
        if (position <= itemCount - 3) {
            holder?.colortextview?.visibility = View.VISIBLE
            holder?.colortextview?.text = items[position].name
            // Colors cycle by position, for example position 9 uses index 1 of each list.
            holder?.colortextview?.setTextColor(textcolors[position % textcolors.size])
            holder?.colortextview?.setBackgroundColor(HookedApplication.instance.resources.getColor(bgcolors[position % bgcolors.size]))
        } else if (position <= itemCount - 2) {
            holder?.colortextview?.visibility = View.GONE
            holder?.typetxt?.visibility = View.VISIBLE
            var drawable: Drawable = HookedApplication.instance.resources.getDrawable(R.mipmap.searchicon)
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // intrinsic size first or the icon would not show.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            holder?.typetxt?.setCompoundDrawables(drawable, null, null, null)
            holder?.typetxt?.setPadding(5,0,0,0)
            holder?.typetxt?.text = HookedApplication.instance.getString(R.string.search)
        } else if (position <= itemCount - 1) {
            holder?.colortextview?.visibility = View.GONE
            holder?.typetxt?.visibility = View.GONE
        }
        // Every cell is clickable, search and empty included; the receiver gets items.size for
        // search and items.size + 1 for the empty cell. With no listener registered, clicks do
        // nothing.
        holder?.itemView?.setOnClickListener(OnItemClickListener(position))
    }

    override fun getItemCount(): Int {
        return items.size + 2
    }

    fun setOnRecyclerviewItemClickListener(listener: OnRecyclerviewItemClickListener) {
        this.listener = listener
    }

    inner class OnItemClickListener(val position: Int) : View.OnClickListener {
        override fun onClick(view: View?) {
            listener?.onItemClick(position)
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colortextview = itemView.findViewById(R.id.colortextview) as ColorTextView
        val typetxt = itemView.findViewById(R.id.typetxt) as TextView
    }

    interface OnRecyclerviewItemClickListener {
        fun onItemClick(positin: Int)
    }

}
