/*
 * Shows a mutable list of StoryBean entries as editable rows, plus one trailing row that has no
 * entry, so the row count is always the list size plus one. Each row reports taps on the speaker,
 * taps on the move icon, content focus and text edits to an OnItemClickListener. The listener gets
 * the position and the bean, or null for the trailing row. A focused or selected row gets a blue
 * stroke background and other rows a gray one. selectIndex, which scroll2LastItem moves to the
 * trailing row, picks the row that asks for focus when bound. The drag and swipe callbacks change
 * only real list entries.
 */
package com.valnorel.mobile.adapters

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.valnorel.mobile.R
import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.util.ItemTouchMoveListener

import java.util.Collections

class ContentAdapter(val list: MutableList<StoryBean>) : RecyclerView.Adapter<ContentAdapter.ViewHolder>(), ItemTouchMoveListener{

    /**
     * Every callback goes through ?., so events are dropped until setOnItemClickListener assigns a
     * listener.
     */
    var listener:OnItemClickListener? = null
    var holder: ViewHolder? = null
    /**
     * Starts at 0, so the first row asks for focus on the first bind.
     */
    var selectIndex:Int = 0

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.writestory_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A non-recyclable holder is not handed to another position, and the closures below
        // capture this position and story.
        holder.setIsRecyclable(false)

        // Only the selected row is set to blue here; other rows keep whatever background their
        // focus listener last set.
        if(position == selectIndex){
            holder.content.requestFocus()
            holder.contentrow.setBackgroundResource(R.drawable.lightblue_round_stroke_3)
        }else{
            holder.content.clearFocus()
        }

        // Positions below itemCount - 1 are backed by list entries; with 3 beans, itemCount is 4,
        // positions 0 to 2 read the list, and position 3 is the trailing row.
        if(position < itemCount - 1){
            val story = list.get(position)
            holder.speaker.text = story.actor
            holder.content.setText(story.content)
            holder.speaker.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    holder.content.requestFocus()
                    listener?.onItemClick(position, story, holder)
                }
            })
            // Gaining focus reports the row and turns it blue, and losing focus turns it gray; the
            // click handlers call requestFocus, which also runs this handler.
            holder.content.onFocusChangeListener = object : View.OnFocusChangeListener{
                override fun onFocusChange(view: View, isFocused: Boolean) {
                    if(isFocused){
                        listener?.onItemClick(position, story, holder)
                        holder.contentrow.setBackgroundResource(R.drawable.lightblue_round_stroke_3)
                    }else{
                        holder.contentrow.setBackgroundResource(R.drawable.lightgray_round_stroke_3)
                    }
                }
            }

            holder.moveicon.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    holder.content.requestFocus()
                    holder.contentrow.setBackgroundResource(R.drawable.lightblue_round_stroke_3)
                    listener?.onItemClick(position, story, holder)
                }
            })

        }else if(position == itemCount - 1){
            // The trailing row's holder is kept so the caller can reach it through
            // lastViewHolder.
            this.holder = holder
            // This setup runs only while the speaker text is empty, so once the trailing row shows
            // a speaker its text and listeners are left as they are.
            if(TextUtils.isEmpty(holder.speaker.text)){
                holder.speaker.text = ""
                holder.content.setText("")
                holder.speaker.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        holder.content.requestFocus()
                        // A null item tells the listener that this is the trailing row, which has
                        // no bean.
                        listener?.onItemClick(position, null, holder)
                    }
                })
                holder.content.onFocusChangeListener = object : View.OnFocusChangeListener{
                    override fun onFocusChange(view: View, isFocused: Boolean) {
                        if(isFocused){
                            listener?.onItemClick(position, null, holder)
                            holder.contentrow.setBackgroundResource(R.drawable.lightblue_round_stroke_3)
                        }else{
                            holder.contentrow.setBackgroundResource(R.drawable.lightgray_round_stroke_3)
                        }
                    }
                }
                holder.moveicon.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        holder.content.requestFocus()
                        holder.contentrow.setBackgroundResource(R.drawable.lightblue_round_stroke_3)
                        listener?.onItemClick(position, null, holder)
                    }
                })
            }
        }

        // Every row, the trailing one included, reports edits with its bound position; for the
        // trailing row that position equals list.size.
        holder.content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                listener?.afterTextChanged(position, s)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    override fun getItemCount(): Int {
        // The extra row is the trailing entry row, so an empty list still shows one row.
        return list.size + 1
    }

    fun setOnItemClickListener(listener:OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, item:StoryBean?, holder:ViewHolder)
        fun afterTextChanged(position: Int, s:Editable?)
        fun onAddRow()
    }

    /**
     * Null until the trailing row has been bound at least once.
     */
    val lastViewHolder: ViewHolder? get() = holder

    /**
     * With 3 entries, a move from 1 to 3 touches the trailing row and is skipped, but true is
     * still returned.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if(fromPosition < list.size && toPosition < list.size){//最后一行不移动
            Collections.swap(list, fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
        }
        return true
    }

    /**
     * A position at or past list.size removes nothing, yet every row is still refreshed, so rows
     * bind again with their current positions.
     */
    override fun onItemRemove(position: Int): Boolean {
        if(position < list.size){
            list.removeAt(position)
        }

        notifyDataSetChanged()
        return true
    }

    /**
     * The trailing row sits at index list.size; rebinding all rows lets onBindViewHolder request
     * focus on it.
     */
    fun scroll2LastItem(){
        selectIndex = itemCount - 1
        notifyDataSetChanged()
    }

    /**
     * Looks up the four row views once; each cast fails if the layout lacks that id or holds a
     * different view type.
     */
    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView){
            speaker =itemView.findViewById<View>(R.id.speaker) as TextView
            content =itemView.findViewById<View>(R.id.content) as EditText
            contentrow =itemView.findViewById<View>(R.id.contentrow) as RelativeLayout
            moveicon =itemView.findViewById<View>(R.id.moveicon) as ImageView
        }

        val speaker: TextView
        val content: EditText
        val contentrow : RelativeLayout
        val moveicon : ImageView
    }
}
