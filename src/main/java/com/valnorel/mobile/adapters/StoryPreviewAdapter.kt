/*
 * Renders a story's elements as a chat-style list, one row per StoryBean, with each row's layout
 * chosen by elementCategory. onBindViewHolder picks a side (left, center or right) and passes it
 * to setPosition. setPosition adds RelativeLayout rules, sets colors, text size and background,
 * and loads the avatar through Glide. The bind then overrides parts of that result and fills in
 * the speaker name and content.
 */
package com.valnorel.mobile.adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.util.GlideCircleTransform

class StoryPreviewAdapter(var list: MutableList<StoryBean>) : RecyclerView.Adapter<StoryPreviewAdapter.ViewHolder>() {
    val LEFT :Int =0
    val CENTER :Int =1
    val RIGHT :Int = 2
    /**
     * Speaker name colors, picked as colors[(index-1)%5]: index 1 gets the first, 5 the fifth, and
     * 6 wraps back to the first.
     */
    val colors = listOf(R.color.talker1color, R.color.talker2color, R.color.talker3color, R.color.talker4color, R.color.talker5color)
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.preview_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders stay out of the recycle pool, so a row laid out for one element is not handed to
        // another position; setPosition only adds layout rules and never removes them.
        holder.setIsRecyclable(false)
        val story = list[position]
        // Categories not listed here skip setPosition and keep the layout as inflated.
        when (story.elementCategory) {
            // Uses the default LEFT layout, then swaps the avatar it loaded for a fixed image and
            // hides the speaker name that LEFT made visible; both steps must come after
            // setPosition or it would undo them.
            2, 5 -> {
                setPosition(holder,story)
                Glide.with(HookedApplication.instance).load(R.mipmap.asideimg).transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
                holder.speaker.setVisibility(View.GONE)
            }

            1-> {
                holder.speaker.setVisibility(View.GONE)
                setPosition(holder,story,CENTER)
            }
            3 -> {
                // dialogue lines alternate sides by speaker index
                if (story.index%2==0) {
                    // For example, index 2 goes right and index 3 goes left; both sides show the
                    // speaker name.
                    setPosition(holder, story, RIGHT)
                }else{
                    setPosition(holder,story,LEFT)
                }
            }
            4 -> {
                setPosition(holder, story, CENTER)
                holder.speaker.setVisibility(View.GONE)
            }

        }

        // Set for every category, even where the speaker view is hidden.
        holder.speaker.text = story.actor
        holder.content.text = story.content
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Applies a side's look. The casts need all three views to sit in a RelativeLayout. LEFT and
     * RIGHT mirror each other: they align content and icon to that edge, place the speaker beside
     * the icon, and load story.icon, or the default avatar when it is empty or fails. CENTER hides
     * icon and speaker and centers the content on a gray background.
     */
    fun setPosition(holder: ViewHolder, story: StoryBean, position: Int=LEFT) {
        val speakerparam = holder.speaker.layoutParams as RelativeLayout.LayoutParams
        val contentparam = holder.content.layoutParams as RelativeLayout.LayoutParams
        val iconparam = holder.icon.layoutParams as RelativeLayout.LayoutParams
        if (position == LEFT) {
            contentparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            iconparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            speakerparam.addRule(RelativeLayout.RIGHT_OF,holder.icon.id)
            holder.speaker.setVisibility(View.VISIBLE)
            holder.speaker.setTextColor(HookedApplication.instance.resources.getColor(colors[(story.index-1)%5]))
            holder.content.setTextColor(HookedApplication.instance.resources.getColor(R.color.lefttextcolor))
            holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,13.5f)
            holder.content.setBackgroundResource(R.drawable.leftborder)
            if(!TextUtils.isEmpty(story.icon)){
                Glide.with(HookedApplication.instance).load(story.icon).error(R.mipmap.usericon_default).transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }else {
                Glide.with(HookedApplication.instance).load(R.mipmap.usericon_default).transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }

        }
        else if(position==CENTER){
            speakerparam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            contentparam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            holder.icon.setVisibility(View.GONE)
            holder.speaker.setVisibility(View.GONE)
            holder.content.setTextColor(Color.WHITE)
            holder.content.setBackgroundResource(R.drawable.gray7_round_solid_2)
            holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f)
        }
        else if (position== RIGHT) {
            contentparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            iconparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            speakerparam.addRule(RelativeLayout.LEFT_OF,holder.icon.id)
            holder.speaker.setVisibility(View.VISIBLE)
            holder.speaker.setTextColor(HookedApplication.instance.resources.getColor(colors[(story.index-1)%5]))
            holder.content.setTextColor(Color.WHITE)
            holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,13.5f)
            holder.content.setBackgroundResource(R.drawable.rightborder)
            if(!TextUtils.isEmpty(story.icon)){
                Glide.with(HookedApplication.instance).load(story.icon).error(R.mipmap.usericon_default).transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }else {
                Glide.with(HookedApplication.instance).load(R.mipmap.usericon_default).transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }
        }
        // Reassigning the params lets speaker and content pick up the rules added above.
        holder.speaker.setLayoutParams(speakerparam)
        holder.content.setLayoutParams(contentparam)
    }

    /**
     * Looks up the three row views once per inflated row; a missing id makes the cast throw.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById(R.id.icon) as ImageView
        val speaker = itemView.findViewById(R.id.speaker) as TextView
        val content = itemView.findViewById(R.id.content) as TextView

    }

}
