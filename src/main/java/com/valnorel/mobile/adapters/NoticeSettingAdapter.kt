/*
 * Lists notification settings, giving each label in `list` a row with a text and a Switch. Rows
 * are recycled through convertView, with their ViewHolder kept in the view's tag. Every switch
 * change is reported to `listener` along with the row position.
 */
package com.valnorel.mobile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.valnorel.mobile.R

class NoticeSettingAdapter(val list: Array<String>) : BaseAdapter() {

    var listener: OnCheckedStateChangeListener? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // A new row gets its ViewHolder stored in the tag, so a recycled row can skip the
        // findViewById lookups.
        val view = if (convertView == null) {
            LayoutInflater.from(parent?.context).inflate(R.layout.noticesetting_item, parent, false).apply {
                tag = ViewHolder(this)
            }
        } else {
            convertView
        }
        val holder = view.tag as ViewHolder
        holder.item.text = list[position]
        // A new listener is attached on every bind and replaces the one from the row's previous
        // position, so a recycled switch reports its current position.
        holder.switchbtn.setOnCheckedChangeListener(OnItemClickListener(position))
        return view
    }

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = list.size

    class ViewHolder(itemView: View) {
        val item: TextView = itemView.findViewById(R.id.item) as TextView
        val switchbtn: Switch = itemView.findViewById(R.id.switchbtn) as Switch
    }

    inner class OnItemClickListener(val position: Int) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            listener?.onStateChange(position, isChecked)
        }
    }

    interface OnCheckedStateChangeListener {
        fun onStateChange(position: Int, isChecked: Boolean)
    }

    fun setOnCheckedStateChangeListener(listener: OnCheckedStateChangeListener) {
        this.listener = listener
    }
}
