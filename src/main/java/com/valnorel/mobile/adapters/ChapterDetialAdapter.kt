/*
 * Shows a list of Chapter objects in a RecyclerView, one hotstory_item row per chapter. Each row
 * shows the cover image, the chapter number label, the title and the author. A tap on a row is
 * passed to the registered OnItemClickListener together with the row's position and its chapter.
 * The list is used as given, and getItemCount follows its size.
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

class ChapterDetialAdapter(var list: MutableList<Chapter>) : RecyclerView.Adapter<ChapterDetialAdapter.ViewHolder>() {
    var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Passing false inflates with the parent's layout params, but RecyclerView attaches the
        // view itself.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.hotstory_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {

        val chapter = list.get(position)

        // The cover field is treated as a path that is joined to Const.IMGBAEURL. The placeholder
        // stays up until the image loads, and loading goes through the application context rather
        // than the view's context.
        Glide.with(HookedApplication.instance).load(Const.IMGBAEURL + chapter.cover).placeholder(R.mipmap.defaultimg).centerCrop().into(holder?.storyimg)
        // Builds the label from the episode number, e.g. episode 3 gives "第3章".
        holder?.chapter?.setText("第" + chapter.episode + "章")
        holder?.storyname?.setText(chapter.title)
        holder?.author?.setText(chapter.author)
        // The lambda keeps the position and chapter from this bind. If no listener is set, taps do
        // nothing.
        holder?.itemView?.setOnClickListener { listener?.onItemClick(position, chapter) }

    }

    override fun getItemCount(): Int {
        return list.size
    }


    /**
     * Finds the four views once per holder, so binding does not search the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyimg = itemView.findViewById(R.id.storyimg) as ImageView
        val chapter = itemView.findViewById(R.id.chapter) as TextView
        val storyname = itemView.findViewById(R.id.storyname) as TextView
        val author = itemView.findViewById(R.id.author) as TextView
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, chapter: Chapter)
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }


}
