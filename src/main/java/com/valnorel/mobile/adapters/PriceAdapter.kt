/*
 * Feeds a list-style view from a nullable list of PriceItem. Each price_item row is inflated once,
 * and its child lookups are cached in a holder stored on the view's tag, so recycled rows reuse
 * them.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.PriceItem

class PriceAdapter:BaseAdapter() {

    override fun getCount(): Int {
        // A list left null reports zero rows, so the view asks for nothing until list is assigned.
        return list?.size ?: 0
    }

    /**
     * Assigning this does not refresh the view by itself; the view only picks up the new list when
     * it next asks for rows.
     */
    var list: List<PriceItem>? = null

    override fun getItem(position: Int): Any {
        TODO("not implemented")
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent : ViewGroup?): View? {

        var holder: ViewHolder? = null
        var convertView = view
        // A non-null view is a recycled row whose tag already holds the ViewHolder set when it was
        // first inflated, so findViewById runs once per row.
        if (convertView == null){
            convertView = LayoutInflater.from(parent?.context).inflate(R.layout.price_item, parent, false)
            holder = ViewHolder(convertView)
            convertView?.tag = holder
        }else{
            holder = convertView.tag as ViewHolder?
        }

        // Row text comes from the item at the same position, and getItemId simply echoes that
        // position.
        holder?.pricetxt?.setText(list?.get(position)?.item)

        return convertView
    }

    class ViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pricetxt: TextView = itemView.findViewById<View>(R.id.price) as TextView
        val recicon: ImageView = itemView.findViewById<View>(R.id.recicon) as ImageView
    }
}
