/*
 * Lists a story's chapters. It takes the story name and a JSON array of chapters from the
 * launching intent. The chapters are parsed into Chapter beans and shown in a RecyclerView.
 * Tapping a row opens the reader activity at that chapter. getIntentParams must fill the fields
 * before initView reads them.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.ChapterDetialAdapter
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.views.MyDividerItemDecoration

class ChaptersDetialActivity : AppCompatActivity(){

    /**
     * Raw chapter array from the "json" extra. It stays null when the extra is absent.
     */
    var json : String ?= null
    /**
     * Shown as the toolbar title.
     */
    var storyname : String ?= null
    /**
     * Set only when the JSON parses to a non-null list.
     */
    var adapter : ChapterDetialAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chaptersdetialview)
        // Must precede initView, which uses storyname and json.
        getIntentParams()
        initView()
    }

    fun getIntentParams(){
        storyname = intent.getStringExtra("storyname")
        json = intent.getStringExtra("json")
    }

    fun initView(){
        (findViewById(R.id.titletxt) as TextView).text = storyname

        (findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener({ finish() })

        // fastjson maps each array element onto a Chapter. If this gives null, the list view gets
        // no layout manager, decoration or adapter.
        var list = JSONArray.parseArray(json,Chapter::class.java)
        if(list!=null){
            adapter = ChapterDetialAdapter(list)
            if(adapter!=null){
                adapter!!.setOnItemClickListener(object :ChapterDetialAdapter.OnItemClickListener{
                    // Opens StoryIntroduceActivity at the tapped chapter, passing its id as
                    // curChapterId and its episode as curIndex, with the story that came in.
                    override fun onItemClick(position:Int,chapter:Chapter){
                        var intent = Intent(this@ChaptersDetialActivity,StoryIntroduceActivity::class.java)
                        // Forwards the "story" parcelable this activity was started with, so the
                        // reader gets the same story without rebuilding it.
                        intent.putExtra("story", this@ChaptersDetialActivity.intent.getParcelableExtra<Story>("story"))
                        intent.putExtra("curChapterId",chapter.id)
                        // episode is sent as curIndex, the same key CurrentReadListActivity uses
                        // for a story's episode.
                        intent.putExtra("curIndex",chapter.episode)
                        startActivity(intent)
                    }
                })
            }

            (findViewById(R.id.chapterslist) as RecyclerView).addItemDecoration(MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 25))
            (findViewById(R.id.chapterslist) as RecyclerView).layoutManager = LinearLayoutManager(this)
            (findViewById(R.id.chapterslist) as RecyclerView).adapter = adapter
        }
    }

    /**
     * Only calls super; adds no behaviour.
     */
    override fun onResume() {
        super.onResume()
    }
}
