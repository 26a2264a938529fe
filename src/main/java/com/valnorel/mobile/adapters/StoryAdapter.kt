/*
 * Turns a list of StoryContent elements into reader rows, choosing each row's look from its
 * elementCategory and from one of two styles. getView inflates a new row on every call and wraps
 * it in a ViewHolder. In STYLE_ONE the views are styled inline; in STYLE_TWO most rows go through
 * setPosition, which places the avatar, speaker and content bubble left, centered or right. The
 * talkers list is state shared across calls: an actor's name is appended the first time one of its
 * dialogue rows is drawn, and its index fixes that actor's color and, in STYLE_TWO, its side, so
 * both depend on which rows were drawn first.
 */
package com.valnorel.mobile.adapters

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.StoryContent
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.GlideCircleTransform

/**
 * 小说详情adapter
 * @property list List<[StoryContent]>?
 * @property talkers ArrayList<[String]>
 */
class StoryAdapter : BaseAdapter(){

    /**
     * Rows to show. When it is null, getCount returns 0.
     */
    var list : MutableList<StoryContent>? = null
    /**
     * Distinct actor names in the order their dialogue rows were first drawn; nothing in this
     * class removes entries, so each name keeps its index.
     */
    val talkers = ArrayList<String>()
    /**
     * Five speaker colors chosen by talker index modulo 5, so the sixth talker (index 5) reuses
     * talker1color.
     */
    val colors = listOf<Int>(R.color.talker1color,R.color.talker2color,R.color.talker3color,R.color.talker4color,R.color.talker5color)

    /**
     * Placement codes for setPosition's position argument only; they are not Gravity values.
     */
    val LEFT : Int = 0
    val CENTER : Int = 1
    val RIGHT : Int = 2

    /**
     * Selects the getView branch; with any other value the inflated row is returned without its
     * text being set.
     */
    val STYLE_ONE : Int = 1
    val STYLE_TWO : Int = 2
    var style : Int = STYLE_TWO


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // convertView is ignored and a fresh row is inflated each time, so every addRule call
        // below starts from the layout's own params and rules never carry over from an earlier
        // row.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.readstory_item,parent,false)
        val holder = ViewHolder(view)

        // Guards against positions past the end of the list; such positions get the raw inflated
        // row.
        if (position < (list?.size ?: 0)){
            val story = list?.get(position)
            val resources = HookedApplication.instance.resources

            if (style == STYLE_ONE){ //STYLE_ONE
                holder.icon.visibility = View.GONE
                when(story?.elementCategory){
                    1->{ //书名
                        holder.speaker.visibility = View.GONE
                        holder.content.visibility = View.VISIBLE
                        holder.content.text = story.content
                        holder.content.gravity = Gravity.CENTER_HORIZONTAL
                        holder.content.textSize = 16.5f
                        holder.content.setTextColor(Color.BLACK)
                        holder.image.visibility = View.GONE
                        // The title row drops the row background, while the other categories in
                        // this style use the light gray stroked background.
                        view?.setBackgroundDrawable(null)
                        var contentparam = holder.content.layoutParams as RelativeLayout.LayoutParams
                        contentparam.addRule(RelativeLayout.CENTER_HORIZONTAL)
                        holder.content.layoutParams = contentparam
                    }
                    2->{ //旁白
                        holder.speaker.visibility = View.GONE
                        holder.speaker.gravity = Gravity.LEFT
                        holder.content.visibility = View.VISIBLE
                        holder.content.text = story.content
                        holder.content.gravity = Gravity.LEFT
                        holder.content.textSize = 13.5f
                        holder.content.setTextColor(resources.getColor(R.color.gray1))
                        holder.image.visibility = View.GONE
                        view?.setBackgroundDrawable(resources.getDrawable(R.drawable.lightgray_round_stroke_3))
                    }
                    3->{ //对白
                        holder.speaker.visibility = View.VISIBLE
                        holder.speaker.textSize = 10.5f
                        holder.speaker.text = story.actor
                        holder.content.visibility = View.VISIBLE
                        holder.content.text = story.content
                        holder.speaker.gravity = Gravity.LEFT
                        holder.content.gravity = Gravity.LEFT
                        holder.content.textSize = 13.5f
                        holder.content.setTextColor(resources.getColor(R.color.gray1))
                        holder.image.visibility = View.GONE
                        view?.setBackgroundDrawable(resources.getDrawable(R.drawable.lightgray_round_stroke_3))
                        // Requires a non-null actor, because the cast to String fails on null.
                        val talker = story.actor as String
                        if(!isExist(talker)){
                            talkers.add(talker)
                            // A new talker takes the color at index size-1. For example, the first
                            // name gives size 1 and index 0, so talker1color; the sixth gives
                            // (6-1)%5 = 0, so talker1color again.
                            holder.speaker.setTextColor(resources.getColor(colors[(talkers.size-1)%5]))
                        }else{
                            // Names in talkers are unique, so exactly one index matches and sets
                            // the color.
                            talkers.forEachIndexed { index, s ->
                                if (s == talker && holder != null){
                                    holder.speaker.setTextColor(resources.getColor(colors[index%5]))
                                }
                            }
                        }
                    }
                    4->{ //图片
                        holder.speaker.visibility = View.GONE
                        holder.content.visibility = View.GONE
                        holder.image.visibility = View.VISIBLE
                        // For image rows, content holds the source Glide loads, scaled to fit
                        // inside 504x732.
                        Glide.with(HookedApplication.instance)
                                .load(story.content)
                                .override(504,732)
                                .fitCenter()
                                .into(holder.image)
                    }
                    5->{ //注释。
                        holder.speaker.visibility = View.GONE
                        holder.content.visibility = View.VISIBLE
                        holder.content.text = story.content
                        holder.content.gravity = Gravity.LEFT
                        holder.content.textSize = 13.5f
                        holder.content.setTextColor(resources.getColor(R.color.gray1))
                        holder.image.visibility = View.GONE
                        view?.setBackgroundDrawable(resources.getDrawable(R.drawable.lightgray_round_stroke_3))
                    }
                    else->{ //正文
                        holder.speaker.text = story?.actor
                        holder.speaker.gravity = Gravity.LEFT
                        holder.speaker.textSize = 10.5f
                        holder.speaker.visibility = View.VISIBLE
                        holder.content.visibility = View.VISIBLE
                        holder.content.text = story?.content
                        holder.content.gravity = Gravity.LEFT
                        holder.content.textSize = 13.5f
                        holder.content.setTextColor(resources.getColor(R.color.gray1))
                        holder.image.visibility = View.GONE
                        view?.setBackgroundDrawable(resources.getDrawable(R.drawable.lightgray_round_stroke_3))
                    }
                }
            }else if (style == STYLE_TWO){ //STYLE_TWO
                // In this style the row itself has no background; setPosition puts the bubble
                // background on the content view instead.
                view?.setBackgroundDrawable(null)
                // There is no else branch, so categories outside 1 to 5 skip setPosition and only
                // get the text set after this block.
                when(story?.elementCategory){
                    1->{ //书名
                        holder.speaker.visibility = View.GONE
                        setPosition(holder,story, CENTER)
                    }
                    2->{ //旁白
                        setPosition(holder,story)
                        // The later Glide load into the same ImageView replaces the avatar request
                        // that setPosition just started, so narration always shows the aside
                        // image. Hiding the speaker afterwards undoes the VISIBLE set in
                        // setPosition.
                        Glide.with(HookedApplication.instance).load(R.mipmap.asideimg)
                                .transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
                        holder.speaker.visibility = View.GONE
                    }
                    3->{ //对白
                        holder.speaker.visibility = View.VISIBLE
                        val talker = story.actor as String
                        if(!isExist(talker)){
                            talkers.add(talker)
                            holder.speaker.setTextColor(resources.getColor(colors[(talkers.size-1)%5]))
                        }else{
                            talkers.forEachIndexed { index, s ->
                                if (s == talker && holder != null){
                                    holder.speaker.setTextColor(resources.getColor(colors[index%5]))
                                }
                            }
                        }
                        // The talker index decides the side. Index 0 gives (0+1)%2 = 1, so LEFT;
                        // index 1 gives 2%2 = 0, so RIGHT; index 2 goes back to LEFT. Speakers
                        // therefore alternate sides in the order they first appeared.
                        talkers.forEachIndexed { index, s ->
                            if (s == story.actor){
                                if ((index+1)%2==0) setPosition(holder,story,RIGHT) else setPosition(holder,story)
                            }
                        }
                    }
                    4->{ //图片
                        // The row is drawn as a centered gray bubble with no icon or speaker. Its
                        // text comes from the assignment after the when block.
                        setPosition(holder,story, CENTER)
                        holder.speaker.visibility = View.GONE
                    }
                    5->{ //注释。
                        setPosition(holder,story)
                        Glide.with(HookedApplication.instance).load(R.mipmap.asideimg)
                                .transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
                        holder.speaker.visibility = View.GONE
                    }
                }
                // Texts are set after the when block, so every category in this style gets them,
                // including those with no branch.
                holder.speaker.text = story?.actor
                holder.content.text = story?.content

            }
        }
        return view
    }

    /**
     * A linear search over talkers. It is called once per dialogue row before a name is added,
     * which keeps talkers free of duplicates.
     */
    fun isExist(talker : String): Boolean {
        return talkers.contains(talker)
    }

    /**
     * Returns the position itself, not the StoryContent. Callers must index list to get the
     * element.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    /**
     * The row id is simply the position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Lays out one STYLE_TWO row. holder must be non-null, since the cast on the first line fails
     * otherwise. position defaults to LEFT, and the LEFT, CENTER and RIGHT codes are the only
     * values handled.
     */
    fun setPosition(holder : ViewHolder?,story : StoryContent?,position : Int= LEFT){
        var speakerparam = holder?.speaker?.layoutParams as RelativeLayout.LayoutParams
        var contentparam = holder.content.layoutParams as RelativeLayout.LayoutParams
        var iconparam = holder.icon.layoutParams as RelativeLayout.LayoutParams
        holder.icon.visibility = View.VISIBLE
        // These settings hold for every position: the content sits below the icon, and margins and
        // padding are in raw pixels, not dp.
        contentparam.addRule(RelativeLayout.BELOW, holder.icon.id)
        contentparam.setMargins(90,0,90,0)
        iconparam.setMargins(5,0,5,0)
        holder.content.setPadding(30,18,30,18)
        if (position == LEFT){ //头像在左,内容在头像下方
            contentparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            iconparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            speakerparam.addRule(RelativeLayout.RIGHT_OF, holder.icon.id)
            holder.speaker.visibility = View.VISIBLE
            holder.content.setTextColor(HookedApplication.instance.resources.getColor(R.color.lefttextcolor))
            holder.content.textSize = 13.5f
            holder.content.setBackgroundResource(R.drawable.leftborder)
            // The avatar URL is Const.IMGBAEURL followed by attribute05. A null or empty
            // attribute05, or a failed load, shows usericon_default instead.
            if (!TextUtils.isEmpty(story?.attribute05)){
                Glide.with(HookedApplication.instance).load(Const.IMGBAEURL+story?.attribute05)
                        .error(R.mipmap.usericon_default)
                        .transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }else{
                Glide.with(HookedApplication.instance).load(R.mipmap.usericon_default)
                        .transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }
        }else if (position == CENTER){
            // A centered row hides both the icon and the speaker and shows white 12sp text on a
            // gray rounded background.
            speakerparam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            contentparam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            holder.icon.visibility = View.GONE
            holder.speaker.visibility = View.GONE
            holder.content.setTextColor(Color.WHITE)
            holder.content.setBackgroundResource(R.drawable.gray7_round_solid_2)
            holder.content.textSize = 12f
        }else if (position == RIGHT){
            // Mirrors LEFT: the icon and content align to the right edge, and the speaker sits to
            // the left of the icon, in white text on the right bubble.
            contentparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            iconparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            speakerparam.addRule(RelativeLayout.LEFT_OF,holder.icon.id)
            holder.speaker.visibility = View.VISIBLE
            holder.content.setTextColor(Color.WHITE)
            holder.content.textSize = 13.5f
            holder.content.setBackgroundResource(R.drawable.rightborder)
            if (!TextUtils.isEmpty(story?.attribute05)){
                Glide.with(HookedApplication.instance).load(Const.IMGBAEURL+story?.attribute05)
                        .error(R.mipmap.usericon_default)
                        .transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }else{
                Glide.with(HookedApplication.instance).load(R.mipmap.usericon_default)
                        .transform(GlideCircleTransform(HookedApplication.instance)).into(holder.icon)
            }
        }
        // Reassigning the params makes the speaker and content pick up the new rules. iconparam is
        // changed on the object the icon already holds.
        holder.speaker.layoutParams = speakerparam
        holder.content.layoutParams = contentparam
    }

    /**
     * Looks up the row's four child views once when the row is built; each lookup is cast, so the
     * layout must contain all four ids with these view types.
     */
    inner class ViewHolder(itemView : View){
        val speaker = itemView.findViewById(R.id.speaker) as TextView
        val content = itemView.findViewById(R.id.content) as TextView
        val icon = itemView.findViewById(R.id.icon) as ImageView
        val image = itemView.findViewById(R.id.image) as ImageView
    }
}
