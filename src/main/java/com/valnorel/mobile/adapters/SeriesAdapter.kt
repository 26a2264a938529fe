/*
 * Shows stories as cards in a RecyclerView, each with a swipe-revealed delete button and a
 * selection mode for marking several. Once attached, it installs an ItemSlideHelper and answers
 * its callbacks: which row lies under a touch, how far a row may slide, and what changes when a
 * row opens or closes. Binding reads isChecked: selection mode disables sliding, while normal mode
 * re-enables it and unmarks each bound story. Stories in state CHECKING or SUBMITED can be neither
 * marked nor deleted; their taps reveal deletetip instead, and tapping deletetip calls onChecking.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.ItemSlideHelper

class SeriesAdapter(val list: MutableList<StoryInfoEntity>) : RecyclerView.Adapter<SeriesAdapter.ViewHolder>(), ItemSlideHelper.Callback {

    /**
     * True while selection mode is on. Each story's own selection is kept by setIsChecked, and
     * leaving selection mode clears it on every story.
     */
    var isChecked = false
        set(value) {
            field = value
            if (!value) list.forEach { it.setIsChecked(false) }
        }
    /**
     * Created in onAttachedToRecyclerView, so it is null before attachment and the ?. calls on it
     * do nothing until then.
     */
    var itemSlideHelper: ItemSlideHelper? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.series_item, parent, false)

        // The cover and the delete button share one height, 22 percent of Const.screenHeight; for
        // example, a 2000 px screen gives 440 px, so the revealed button matches the cover.
        var height = (Const.screenHeight * 0.22).toInt()
        val storyimg = view.findViewById<View>(R.id.storyimg)
        var imgParams = storyimg.getLayoutParams()
        imgParams.height = height
        storyimg.setLayoutParams(imgParams)

        val deletebtn = view.findViewById<View>(R.id.deletebtn)
        var deleteBtnParams = deletebtn.getLayoutParams()
        deleteBtnParams.height = height
        deletebtn.setLayoutParams(deleteBtnParams)

        return ViewHolder(view)
    }

    /**
     * Requires itemview to be set and to have margin layout params, or the cast fails; after
     * zeroing its margins, every row is rebound.
     */
    fun clearView() {
        val params = itemview?.layoutParams as ViewGroup.MarginLayoutParams

        params.setMargins(0, 0, 0, 0)
        itemview?.setLayoutParams(params)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var story = list[position]
        // The signature comes from modifytime, so Glide reloads the cover when that value changes
        // instead of reusing its cached image; a failed load shows cover_item.
        Glide.with(HookedApplication.getInstance()).load(story.storyimg).error(R.mipmap.cover_item).signature(StringSignature(story.modifytime)).centerCrop().into(holder.storyimg)
        // Empty or null names and authors are shown as fixed fallback texts.
        if (TextUtils.isEmpty(story.storyname)) holder.storyname.text = "未命名" else holder.storyname.text = story.storyname
        if (TextUtils.isEmpty(story.author)) holder.author.text = "未知" else holder.author.text = story.author
        // In selection mode, sliding is turned off and any open row is closed. Locked stories get
        // the forbid icon and keep their mark untouched.
        if (isChecked) {
            holder.selectimg.visibility = View.VISIBLE
            if (story.state == Const.CHECKING || story.state == Const.SUBMITED) {
                holder.selectimg.setImageResource(R.mipmap.forbidicon)
            } else {
                holder.deletetip.visibility = View.GONE
                if (story.getIsChecked()) {
                    holder.selectimg.setImageResource(R.mipmap.checkedimg)
                } else {
                    holder.selectimg.setImageResource(R.mipmap.uncheckedimg)
                }
            }
            itemSlideHelper?.setCanScroll(false)
            itemSlideHelper?.close()
        } else {
            // Outside selection mode each bound story is unmarked and sliding is allowed again.
            holder.selectimg.visibility = View.GONE
            holder.deletetip.visibility = View.GONE
            holder.selectimg.setImageResource(R.mipmap.uncheckedimg)
            story.setIsChecked(false)
            itemSlideHelper?.setCanScroll(true)
        }
        // Locked stories label the delete button differently, and its tap only reveals deletetip.
        if (story.state == Const.CHECKING || story.state == Const.SUBMITED) {
            holder.deletebtn.text = "待审"
        } else {
            holder.deletebtn.text = "删除"
        }
        holder.selectimg.setOnClickListener {
            changeSelectState(story, holder)
        }
        // Tapping the cover toggles the mark in selection mode and opens the story otherwise;
        // position is the value captured at bind time.
        holder.storyimg.setOnClickListener {
            if (isChecked) {
                changeSelectState(story, holder)
            }else{
                listener?.onItemClick(position, story)
            }
        }
        holder.point.setOnClickListener {
            listener?.onEdit(position, story)
        }

        if (pointVisible){
            holder.point.visibility =  View.VISIBLE
        }else{
            holder.point.visibility =  View.GONE
        }

        holder.deletetip.setOnClickListener {
            listener?.onChecking()
        }
        holder.deletebtn.setOnClickListener {
            if (story.state == Const.CHECKING || story.state == Const.SUBMITED) {
                holder.deletetip.visibility = View.VISIBLE
            } else {
                // Deleting an unlocked story closes the slid row and leaves selection mode before
                // the listener runs. The isChecked setter then unmarks every story.
                itemSlideHelper?.close()
                isChecked = false
                listener?.onDelete(position, story)
            }
        }
    }

    /**
     * Flips the story's mark and updates only this holder's icon, without notifying the adapter.
     * For locked stories it only reveals deletetip.
     */
    fun changeSelectState(story: StoryInfoEntity, holder: ViewHolder) {
        if (story.state == Const.CHECKING || story.state == Const.SUBMITED) {
            holder.deletetip.visibility = View.VISIBLE
        } else {
            story.setIsChecked(!story.getIsChecked())
            if (story.getIsChecked()) {
                holder.selectimg.setImageResource(R.mipmap.checkedimg)
            } else {
                holder.selectimg.setImageResource(R.mipmap.uncheckedimg)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    var mRecyclerView: RecyclerView? = null
    /**
     * Each attach creates a new slide helper, registers it as a touch listener, and keeps this
     * RecyclerView for the lookups below.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView?) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        itemSlideHelper = ItemSlideHelper(HookedApplication.getInstance(), this)
        mRecyclerView?.addOnItemTouchListener(itemSlideHelper!!)
    }

    /**
     * The slide distance is the delete button's layout width, so a row whose root is not a
     * LinearLayout gets 0 and cannot slide.
     */
    override fun getHorizontalRange(holder: RecyclerView.ViewHolder): Int {
        if (holder.itemView is LinearLayout) {
            val linearLayout = holder.itemView as LinearLayout
            val deleteButton = linearLayout.findViewById<View>(R.id.deletebtn)
            return deleteButton.getLayoutParams().width
        }
        return 0
    }

    override fun getChildViewHolder(childView: View?): RecyclerView.ViewHolder? {
        return mRecyclerView?.getChildViewHolder(childView)
    }

    override fun findTargetView(x: Float, y: Float): View? {
        return mRecyclerView?.findChildViewUnder(x, y)
    }

    var itemview :View? = null
    /**
     * Closing restores the card's corner radius to 9 and hides deletetip; open sets the radius to
     * 0 while the row is slid.
     */
    override fun close(mTargetView: View?) {
        var cardView = mTargetView?.findViewById<View>(R.id.cardview) as CardView
        cardView.radius = 9f
        var deleteTip = mTargetView?.findViewById<View>(R.id.deletetip) as TextView
        deleteTip.visibility = View.GONE
    }

    override fun open(mTargetView: View?) {
        var cardView = mTargetView?.findViewById<View>(R.id.cardview) as CardView
        cardView.radius = 0f
    }
    /**
     * Read at each bind to show or hide the point icon, whose tap calls onEdit; changes apply to
     * rows bound afterwards.
     */
    var pointVisible =true
    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int, story: StoryInfoEntity)
        fun onEdit(position: Int, story: StoryInfoEntity)
        fun onDelete(position: Int, story: StoryInfoEntity)
        fun onChecking()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyname: TextView = itemView.findViewById<View>(R.id.storyname) as TextView
        val author: TextView = itemView.findViewById<View>(R.id.author) as TextView
        val storyimg = itemView.findViewById<View>(R.id.storyimg) as ImageView
        val point = itemView.findViewById<View>(R.id.point) as ImageView
        val selectimg = itemView.findViewById<View>(R.id.selectimg) as ImageView
        val deletetip = itemView.findViewById<View>(R.id.deletetip) as TextView
        val deletebtn = itemView.findViewById<View>(R.id.deletebtn) as TextView
    }

}
