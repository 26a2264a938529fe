/*
 * Shows the user's recently read stories, stored as a JSON string under SPUtils.CURREADLIST. The
 * list is rebuilt from storage on each resume and whenever an EventBus ReadEvent with
 * UPDATE_CURREAD_DETIAL arrives. A tapped entry becomes a Story and is opened in
 * StoryIntroduceActivity at its saved episode and chapter. Registration with EventBus happens in
 * initView and is undone in onDestroy.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.CurReadListAdapter
import com.valnorel.mobile.beans.CurReadStory
import com.valnorel.mobile.beans.ReadEvent
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.views.MyDividerItemDecoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CurrentReadListActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.currentreadview)
        initView()
    }

    /**
     * Reloading here means changes saved while another screen was on top show up on return.
     */
    override fun onResume() {
        super.onResume()
        showReadList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in initView. Skipping it would leave the bus holding this
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    fun initView(){
        // Done once per onCreate. A second register of the same subscriber would make EventBus
        // throw.
        EventBus.getDefault().register(this)

        (findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener({ finish() })

        (findViewById(R.id.readlistview) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.readlistview) as RecyclerView).addItemDecoration(MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 20))
    }


    fun showReadList() {
        // The empty-string default means a missing key takes the same path as an empty list.
        var json = SPUtils.get(SPUtils.CURREADLIST, "") as String
        // When nothing is stored, the adapter is left unchanged, so rows shown earlier stay on
        // screen.
        if (!TextUtils.isEmpty(json)) {
            var list = JSON.parseArray(json, CurReadStory::class.java)
            // A fresh adapter on every call replaces the previous one.
            var adapter = CurReadListAdapter(list)
            (findViewById(R.id.readlistview) as RecyclerView).adapter = adapter
            adapter.setOnItemClickListener(object : CurReadListAdapter.OnItemClickListener {
                override fun onItemClick(curStory: CurReadStory, position: Int) {
                    // Only id, title, author and cover are copied. StoryIntroduceActivity receives
                    // no other Story fields from here.
                    var story = Story()
                    // fkSeriesId is the story id, while fkStoryId below is the chapter id.
                    story.id = curStory.fkSeriesId
                    story.title = curStory.title
                    story.author = curStory.author
                    story.cover = curStory.cover

                    var intent = Intent(this@CurrentReadListActivity, StoryIntroduceActivity::class.java)
                    intent.putExtra("story", story)
                    intent.putExtra("curIndex", curStory.episode)
                    intent.putExtra("curChapterId", curStory.fkStoryId)
                    startActivity(intent)
                }
            })
        }
    }

    /**
     * MAIN delivery lets showReadList touch views even when the event is posted off the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleReadEvent(event:ReadEvent){
        // Events with any other code are ignored.
        if(event.code == ReadEvent.UPDATE_CURREAD_DETIAL){
            showReadList()
        }
    }
}
