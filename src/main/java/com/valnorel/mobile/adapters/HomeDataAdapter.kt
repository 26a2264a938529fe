/*
 * Backs a list of rows where each row shows up to three stories, taking each row's stories from
 * the inner list at the same position of `list`. getView inflates a new row each time, alternating
 * between a left and a right layout by position parity, and sizes it from the screen width. It
 * then binds one, two or three StoryItemView slots through showStoryItem and wires each slot's
 * click to `listener`. The listener is read only when a click happens, so it may be set or
 * replaced after rows are shown. Inner lists of any size other than one to three leave every slot
 * unbound.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.views.StoryItemView


class HomeDataAdapter : BaseAdapter() {

    /**
     * The outer index is the row position, and each inner list holds the stories for that row's
     * slots in order.
     */
    var list: ArrayList<ArrayList<Story>>? = null
    var listener: OnItemClickListener? = null

    override fun getView(position: Int, convertview: View?, parent: ViewGroup?): View? {
        // Rows alternate between the left and right layouts
        val view = when (position % 2) {
            0 -> LayoutInflater.from(parent?.context).inflate(R.layout.story_left_item, parent, false)
            1 -> LayoutInflater.from(parent?.context).inflate(R.layout.story_right_item, parent, false)
            else -> throw TypeCastException("null cannot be cast to non-null type android.view.View")
        }

        // The height is set before binding, so every row gets the same height taken from the
        // screen width, whichever layout it uses.
        changeItemHeight(view)
        val holder = ViewHolder(view)
        // Slot k gets story k of the row. Slots past the inner list's size keep their layout
        // defaults and get no click listener.
        when (list?.get(position)?.size) {
            3 -> {
                val story1 = list?.get(position)?.get(0)!!
                val story2 = list?.get(position)?.get(1)!!
                val story3 = list?.get(position)?.get(2)!!
                showStoryItem(holder.storyitem1, story1)
                showStoryItem(holder.storyitem2, story2)
                showStoryItem(holder.storyitem3, story3)

                holder.storyitem1.setOnClickListener {
                    listener?.onItemClick(holder.storyitem1.storyimg, story1)
                }
                holder.storyitem2.setOnClickListener {
                    listener?.onItemClick(holder.storyitem2.storyimg, story2)
                }
                holder.storyitem3.setOnClickListener {
                    listener?.onItemClick(holder.storyitem3.storyimg, story3)
                }
            }
            1 -> {
                val story1 = list?.get(position)?.get(0)!!
                showStoryItem(holder.storyitem1, story1)
                holder.storyitem1.setOnClickListener {
                    listener?.onItemClick(holder.storyitem1.storyimg, story1)
                }
            }
            2 -> {
                val story1 = list?.get(position)?.get(0)!!
                val story2 = list?.get(position)?.get(1)!!
                showStoryItem(holder.storyitem1, story1)
                showStoryItem(holder.storyitem2, story2)
                holder.storyitem1.setOnClickListener {
                    listener?.onItemClick(holder.storyitem1.storyimg, story1)
                }
                holder.storyitem2.setOnClickListener {
                    listener?.onItemClick(holder.storyitem2.storyimg, story2)
                }
            }
        }

        return view
    }

    override fun getCount(): Int = list?.size ?: 0

    override fun getItem(position: Int): List<Story>? = list?.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyitem1: StoryItemView = itemView.findViewById(R.id.storyitem1) as StoryItemView
        val storyitem2: StoryItemView = itemView.findViewById(R.id.storyitem2) as StoryItemView
        val storyitem3: StoryItemView = itemView.findViewById(R.id.storyitem3) as StoryItemView
        val line1: TextView = itemView.findViewById(R.id.line1) as TextView
        val line2: TextView = itemView.findViewById(R.id.line2) as TextView
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun changeItemHeight(view: View?) {
        // The integer math runs left to right. A screen width of 1080 gives 2160/3 = 720, then
        // 2880/3 = 960 pixels.
        val height = Const.screenWidth * 2 / 3 * 4 / 3
        view?.layoutParams?.apply { this@apply.height = height }
        // Assigning the params back makes the view pick up the changed height, because editing the
        // params object alone does not request a new layout.
        view?.layoutParams = view?.layoutParams
    }

    fun showStoryItem(storyitem: StoryItemView?, story: Story?) {
        Glide.with(HookedApplication.instance)
                .load(Const.IMGBAEURL + story?.cover)
                .crossFade()
                .signature(StringSignature(story?.updateTime))
                .into(storyitem?.storyimg)
        storyitem?.storyname?.text = story?.title
        storyitem?.author?.text = story?.author
    }

    interface OnItemClickListener {
        fun onItemClick(image: ImageView?, story: Story)
    }
}
