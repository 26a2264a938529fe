/*
 * Shows a user's chapters as fixed-height rows sized from Const.screenHeight. Each row has a
 * cover, a name or episode label, an update time and a state badge with an icon. A shared
 * preference flag lets exactly one created row get extra margins, and clearView() later removes
 * them. For rejected chapters, tapping the state shows the review feedback for three seconds.
 * hideFadeback() and clearView() both rebind every row through notifyDataSetChanged(), and binding
 * always starts with the feedback hidden.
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
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.SPUtils

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class ChapterInfoAdapter(var list: MutableList<ChapterInfoEntity>) : RecyclerView.Adapter<ChapterInfoAdapter.ViewHolder>() {
    var listener: OnItemClickListener? = null
    /**
     * Holds the one row that was given margins, so that clearView() can reset it later.
     */
    var itemview: View? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.chapterinfo_item, parent, false)
        // Each row is 13% of the screen height, e.g. a screen height of 2000 gives 260.
        val height = (Const.screenHeight * 0.13).toInt()
        val params = view.layoutParams
        params.height = height
        view.layoutParams = params
        // The flag is read with a default of true and written as false straight away, so later
        // rows skip this block for as long as the stored value stays false.
        var firstchapter =SPUtils.get(SPUtils.FIRST_CHAPTERS,true) as Boolean
        // Only the very first created row gets margins; clearView() resets them
        if (firstchapter){
            SPUtils.put(SPUtils.FIRST_CHAPTERS,false)
            val row = view.findViewById<View>(R.id.row)
            // The cast requires the row's parent layout to supply margin layout params.
            val rowParams = row.layoutParams as ViewGroup.MarginLayoutParams
            rowParams.setMargins(10,10,10,10)
            row.layoutParams = rowParams
            this.itemview =row

        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chapter = list.get(position)
        // The image is 3:4, width to height: with a screen height of 2000 the image is 260 high
        // and 195 wide.
        val imgwidth = (Const.screenHeight * 0.13 / 4 * 3).toInt()
        val imgheight = (Const.screenHeight * 0.13).toInt()
        val params = holder.storyimg.layoutParams
        params.width = imgwidth
        params.height = imgheight
        holder.storyimg.layoutParams = params
        Glide.with(HookedApplication.instance).load(chapter.chapterimg)
                .error(R.mipmap.coversmall)
                .crossFade()
                .into(holder.storyimg)
        // If there is no chapter name, the label falls back to the episode, e.g. "第5章".
        if (!TextUtils.isEmpty(chapter.chaptername)) {
            holder.chapter.setText(chapter.chaptername)
        } else {
            holder.chapter.setText("第" + chapter.episode + "章")
        }
        if (!TextUtils.isEmpty(chapter.modifytime)) {
            // Cannot be null here, because TextUtils.isEmpty is true for null as well as for "".
            val modifytime = chapter.modifytime!!
            holder.time.setText("更新于${DateUtil.friendly_time(modifytime)}")
        } else {
            holder.time.setText("未知")
        }
        showState(holder, chapter)
        holder.editimg.setOnClickListener { listener?.onEdit(position, chapter) }

        holder.itemView.setOnClickListener { listener?.onItemClick(position, chapter) }

        // Feedback is shown only for UNPASS chapters that have feedback text. A timer on the main
        // thread hides it again after 3000 ms.
        holder.itemView.findViewById<TextView>(R.id.state).setOnClickListener(View.OnClickListener {
            if (chapter.state == Const.UNPASS && !TextUtils.isEmpty(chapter.fadeback)){

                holder.fadeback.visibility = View.VISIBLE
                Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    holder.fadeback.visibility = View.GONE
                }
            }
        })
        // Holders are recycled, so feedback left visible from an earlier bind is hidden before
        // this row is shown.
        if (holder.fadeback.visibility==View.VISIBLE){
            holder.fadeback.visibility =View.GONE
        }
    }

    fun hideFadeback() {
        // Rebinding every row hides feedback, because onBindViewHolder sets it to GONE.
        notifyDataSetChanged()
    }

    /**
     * Maps the chapter state to a label and an icon. For UNPASS it also puts the feedback text
     * into the row's hidden feedback view.
     */
    fun showState(holder: ViewHolder, chapter: ChapterInfoEntity) {
        var state: String? = null
        var imgId = 0
        when (chapter.state) {


            Const.SUBMITED -> {
                state = "已发布"
                imgId = R.mipmap.submiticon
            }
            Const.REMOVED -> {
                state = "已下架"
                imgId = R.mipmap.auditicon
            }
            Const.CHECKING -> {
                state = "审核中"
                imgId = R.mipmap.auditicon
            }
            Const.UNPASS -> {
                state = "未通过"
                holder.itemView.findViewById<TextView>(R.id.fadeback).setText(chapter.fadeback)
                imgId = R.mipmap.auditicon
            }
            Const.WRITING -> {
                state = "写作中"
                imgId = R.mipmap.writeicon
            }

        }
        holder.state.setText(state)
        val drawable = HookedApplication.instance.resources.getDrawable(imgId)
        // setCompoundDrawables uses the drawable's bounds as they are, so they are set to the
        // drawable's own size first.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        holder.state.setCompoundDrawables(drawable, null, null, null)

    }

    /**
     * Does nothing if no row got margins. Otherwise it zeroes that row's margins and rebinds the
     * list.
     */
    fun clearView() {
        if (this.itemview != null) {
            val params = itemview?.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            itemview?.layoutParams = params
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Finds every child view once when the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val storyimg = itemView.findViewById(R.id.storyimg) as ImageView
        val chapter = itemView.findViewById(R.id.chapter) as TextView
        val time = itemView.findViewById(R.id.time) as TextView
        val state = itemView.findViewById(R.id.state) as TextView
        val submit = itemView.findViewById(R.id.submit) as TextView
        val delete = itemView.findViewById(R.id.delete) as TextView
        val edit = itemView.findViewById(R.id.edit) as TextView
        val editimg = itemView.findViewById(R.id.editimg) as ImageView
        val fadeback = itemView.findViewById(R.id.fadeback) as TextView

    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * onEdit fires from the edit icon and onItemClick fires from the whole row, and each gets the
     * position and chapter from its bind.
     */
    interface OnItemClickListener {
        fun onEdit(position: Int, chapter: ChapterInfoEntity)
        fun onItemClick(position: Int, chapter: ChapterInfoEntity)
    }


}
