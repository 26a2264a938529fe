/*
 * Lists roles in a RecyclerView in reverse order, followed by three fixed rows: two text rows from
 * string resources and a final add-role row. A tap on the add row calls onAddrole. Any other tap
 * passes its position and the row's shown text to onItemClick on the listener set through
 * setOnItemClickListener.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.RoleBean

class RoleAdapter(val list: MutableList<RoleBean>) : RecyclerView.Adapter<RoleAdapter.ViewHolder>() {

    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: String)
        fun onAddrole()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.role_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions are tested from the end. With three roles, itemCount is 6: position 3 shows
        // the aside string, 4 the sence string and 5 the add icon, while 0, 1 and 2 show roles 2,
        // 1 and 0.
        if (position == itemCount -3){
            holder.item.setVisibility(View.VISIBLE)
            holder.addrole.setVisibility(View.GONE)
            holder.item.setText(HookedApplication.getInstance().getString(R.string.aside))
        }else if (position == itemCount -2){
            holder.item.setVisibility(View.VISIBLE)
            holder.addrole.setVisibility(View.GONE)
            holder.item.setText(HookedApplication.getInstance().getString(R.string.sence))
        }else if (position == itemCount -1){
            holder.item.setVisibility(View.GONE)
            holder.addrole.setVisibility(View.VISIBLE)
        }else {
            holder.item.setVisibility(View.VISIBLE)
            holder.addrole.setVisibility(View.GONE)
            holder.item.setText(list[list.size - 1 - position].name)
        }

        // The handler captures the position at bind time, and onItemClick receives the displayed
        // text rather than a RoleBean.
        holder.itemView.setOnClickListener {
            if (position == itemCount -1){
                listener?.onAddrole()
            }else {
                listener?.onItemClick(position, holder.item.text.toString())
            }
        }
    }

    override fun getItemCount(): Int {
        // The three extra rows mean an empty list still shows both fixed text rows and the add
        // row.
        return list.size + 3
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item: TextView = itemView.findViewById<View>(R.id.roleitem) as TextView
        val addrole: ImageView = itemView.findViewById<View>(R.id.addrole) as ImageView
    }

}
