/*
 * Shows a read-only list of CurReadStory entries, one row each, with a cover image, a chapter
 * label, a title and an author. A tap on a row passes the story and its position to an optional
 * OnItemClickListener. Rows are inflated from hotstory_item, and covers load through Glide with a
 * placeholder image.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.CurReadStory
import com.valnorel.mobile.util.Const

class CurReadListAdapter(val list: List<CurReadStory>) : RecyclerView.Adapter<CurReadListAdapter.ViewHolder>(){

    var listener : OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.hotstory_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val story = list.get(position)

        // The cover URL is Const.IMGBAEURL followed by story.cover, and loading uses the
        // application context rather than the screen's context.
        Glide.with(HookedApplication.getInstance())
                .load(Const.IMGBAEURL + story.cover)
                .placeholder(R.mipmap.defaultimg)
                .fitCenter()
                .into(holder.storyimg)

        // An episode of 0 is shown as chapter 1, and other values are shown as they are; for
        // example 0 gives 1 and 4 gives 4.
        val episode = if(story.episode == 0) 1 else story.episode
        var title = story.title
        // A null or empty title falls back to a fixed label.
        if(TextUtils.isEmpty(title)){
            title = "短说推荐文章"
        }

        holder.chapter.text = "第${episode}章"
        holder.storyname.text = title
        holder.author.text = story.author
        // With no listener set, the tap does nothing.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                listener?.onItemClick(story, position)
            }
        })
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnItemClickListener(listener:OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(story:CurReadStory, position:Int)
    }

    /**
     * Looks up the four row views once; each cast fails if the layout lacks that id or holds a
     * different view type.
     */
    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView){
            storyimg =itemView.findViewById<View>(R.id.storyimg) as ImageView
            storyname =itemView.findViewById<View>(R.id.storyname) as TextView
            chapter =itemView.findViewById<View>(R.id.chapter) as TextView
            author =itemView.findViewById<View>(R.id.author) as TextView
        }

        val storyimg: ImageView
        val chapter: TextView
        val storyname:TextView
        val author:TextView
    }
}
