/*
 * Shows a list of chapters in a RecyclerView, with one row per chapter of `list`. onBindViewHolder
 * loads the chapter's cover into the row image, showing a placeholder while it loads. It then
 * fills the episode, title and author text and routes a tap on the whole row to `listener` with
 * that chapter.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.util.Const

class HotStoryAdapter : RecyclerView.Adapter<HotStoryAdapter.ViewHolder>() {

    var list: List<Chapter>? = null
    var listener: OnItemClickListener? = null

    /**
     * Only one item layout is used.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder =
            ViewHolder((LayoutInflater.from(parent?.context).inflate(R.layout.hotstory_item, parent, false)))

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val chapter = list?.get(position)
        Glide.with(HookedApplication.instance).load(Const.IMGBAEURL + chapter?.cover).placeholder(R.mipmap.defaultimg).centerCrop().into(holder?.storyimg)
        // The episode number is placed between a fixed prefix and suffix to form the chapter
        // label.
        holder?.chapter?.text = "第" + chapter?.episode + "章"
        holder?.storyname?.text = chapter?.title
        holder?.author?.text = chapter?.author
        // The listener field is read at tap time, so setting it after binding still takes effect.
        holder?.itemView?.setOnClickListener {
            listener?.onItemClick(chapter as Chapter)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyimg: ImageView = itemView.findViewById(R.id.storyimg) as ImageView
        val chapter: TextView = itemView.findViewById(R.id.chapter) as TextView
        val storyname: TextView = itemView.findViewById(R.id.storyname) as TextView
        val author: TextView = itemView.findViewById(R.id.author) as TextView
    }

    interface OnItemClickListener {
        fun onItemClick(chapter: Chapter)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }
}
