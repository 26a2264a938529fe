/*
 * Plays a chapter's story elements one at a time in a list. The elements come from a JSON string
 * in the launching intent. When that string is empty and the chapter is submitted and not in the
 * WRITING state, they come from the presenter through onSyncContent instead. Either way, order
 * numbers the actors, the first element is shown and the rest wait in curlist. Each touch-down
 * then calls playStory, which moves the next element into the adapter and rebuilds the list with
 * getMergerlist.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.StoryPreviewAdapter
import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.mvpview.IPreviewView
import com.valnorel.mobile.presenters.StoryPreviewPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.views.MyDividerItemDecoration

import kotlinx.android.synthetic.main.storypreview.*

class StoryPreviewActivity : BaseActivity<IPreviewView, StoryPreviewPresenter>(), IPreviewView, View.OnClickListener, View.OnTouchListener {


    var adapter: StoryPreviewAdapter?=null

    var presenter:StoryPreviewPresenter?=null

    // datalist backs the adapter when it is created, and curlist holds the elements not yet shown,
    // with the next one at index 0.
    var datalist:MutableList<StoryBean> = ArrayList()
    var curlist:MutableList<StoryBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.storypreview)

        getIntentParams()
        initView()
    }

    override fun createPresenter(): StoryPreviewPresenter {
        presenter= StoryPreviewPresenter()
        return presenter!!
    }

    private fun getIntentParams(){
        val chapter=intent.getParcelableExtra<ChapterInfoEntity>("chapter")
        val issubmit=chapter.isSubmited
        val content=intent.getStringExtra("content")
        if(!TextUtils.isEmpty(content)){
            val stories=JSONArray.parseArray(content,StoryBean::class.java)
            if(stories.size>0){
                curlist.addAll(order(stories))
                // Only the first element is shown at start, and removing it from curlist
                // afterwards keeps playStory from showing it twice.
                datalist.add(curlist[0])
                adapter= StoryPreviewAdapter(datalist)
                storylist.adapter=adapter
                curlist.removeAt(0)
            }

        }else if(issubmit && chapter.state!= Const.WRITING){
            presenter?.syncStoryContent(chapter)
        }

    }

    private fun initView(){
        toolbar.setNavigationOnClickListener { finish() }
        storylist.layoutManager= LinearLayoutManager(this)
        storylist.addItemDecoration(MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 20))
        container.setOnTouchListener(this)
        storylist.setOnTouchListener(this)
    }

    override fun onSyncContent(list: List<StoryBean>) {
        // The null-adapter check keeps a sync result from replacing elements already loaded from
        // the intent.
        if(adapter==null && list.isNotEmpty()){
            curlist.addAll(order(list))
            datalist.add(curlist[0])
            adapter= StoryPreviewAdapter(datalist)
            storylist.adapter=adapter
            adapter?.notifyDataSetChanged()
            curlist.removeAt(0)
        }

    }

    override fun onFailed() {

    }

    /**
     * Numbers the actors of dialogue elements by first appearance and sets their icon URL.
     */
    fun order(list: List<StoryBean>): List<StoryBean> {
        val actors=LinkedHashSet<String>()
        list.forEach {
            if(it.elementCategory==3){
                if(!TextUtils.isEmpty(it.attribute05)){
                    it.icon=Const.IMGBAEURL+it.attribute05
                }
                actors.add(it.actor as String)
                // The set keeps insertion order, so the actor's position numbers actors by first
                // appearance: actors A, B, A get index 1, 2, 1.
                actors.forEachIndexed { index, actor ->
                    if(it.actor.equals(actor)){
                        it.index=index+1
                    }
                }
            }
        }
        return list
    }


    override fun onClick(view: View?) {
        playStory()
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if(event?.action== MotionEvent.ACTION_DOWN){
            playStory()
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }


    fun playStory(){
        if(curlist.size>0){
            adapter?.list?.add(curlist[0])
            curlist.removeAt(0)
            // The merged result replaces adapter.list, so each later call merges over the list
            // built so far.
            adapter?.list=getMergerlist(adapter?.list)
            adapter?.notifyDataSetChanged()

            storylist.smoothScrollToPosition(adapter?.itemCount as Int)

        }
    }


    // Collapses each run of two or more category-2 elements into its first element. For example,
    // [a1, b1, c1, d2, e2, f1] is checked when f is appended. The walk back stops at c, so
    // spliteid is 2. Then d gets the content "d\n\ne" and category 5, and e is removed, giving [a,
    // b, c, d, f].
    fun getMergerlist(currentlist:MutableList<StoryBean>?):MutableList<StoryBean>{
        val streams=ArrayList<StoryBean>()
        val sb=StringBuilder()
        currentlist?.forEach {
            streams.add(it)
            for (i in streams.indices){
                if(i>2){
                    if(streams[i-1].elementCategory==2 && streams[i].elementCategory!=2){
                        var spliteid=-1//分割点
                        val groupstream=ArrayList<StoryBean>()
                        // Collects the run latest first. If the run reaches index 0, spliteid
                        // stays -1, so the run's first element is at index 0.
                        for(j in (i-1) downTo 0){
                            if(streams[j].elementCategory==2){
                                groupstream.add(streams[j])
                                if(j==0){
                                    break
                                }

                            }else{
                                spliteid=j
                                break
                            }
                        }

                        val len=groupstream.size
                        if(len>=2){              //将休止符合并
                            // Reading groupstream from its end restores story order.
                            for(j in (len-1) downTo 0){
                                if(j>0){
                                    sb.append(groupstream[j].content).append("\n\n")
                                }else{
                                    sb.append(groupstream[j].content)
                                }
                            }

                            streams[spliteid+1].content=sb.toString()
                            streams[spliteid+1].elementCategory=5

                            sb.setLength(0)
                            // The last entry of groupstream is the run's first element, which now
                            // holds the merged text, so only the others are removed. Its category
                            // 5 keeps it out of later merges.
                            groupstream.removeAt(len-1)
                            streams.removeAll(groupstream)
                        }
                    }
                }

            }
        }

        return streams
    }

}
