/*
 * Lists hot story chapters in a RecyclerView. The data is requested from HotStoryPresenter, which
 * answers through the IHotStoryView callbacks onLoadDataComplete and onFailed. A tapped chapter
 * opens either TimerActivity or StoryIntroduceActivity, depending on whether the shared countdown
 * in TimerActivity.lefttime is still running.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.HotStoryAdapter
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.mvpview.IHotStoryView
import com.valnorel.mobile.presenters.HotStoryPresenter
import com.valnorel.mobile.views.MyDividerItemDecoration

class SearchActivity:BaseActivity<IHotStoryView,HotStoryPresenter>(),
    IHotStoryView {
    /**
     * Set only when createPresenter runs. Until then the load request in onResume is skipped.
     */
    var presenter:HotStoryPresenter? = null
    var adapter:HotStoryAdapter? = null
    var story: Story? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.searchview)
        init()
    }

    fun init(){
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        adapter = HotStoryAdapter()
        val layoutManager = LinearLayoutManager(this@SearchActivity)
        findViewById<RecyclerView>(R.id.storylist).layoutManager = layoutManager
        val itemdecoration = MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 20)
        findViewById<RecyclerView>(R.id.storylist).addItemDecoration(itemdecoration)
        findViewById<RecyclerView>(R.id.storylist).adapter = adapter
        adapter?.setOnItemClickListener (object : HotStoryAdapter.OnItemClickListener{
            override fun onItemClick(chapter: Chapter) {
                //等待状态中不能直接跳转到播放页
                val lefttime = TimerActivity.lefttime
                // While the countdown is positive, the chapter goes to the timer screen with its
                // id and the remaining time, instead of to the introduction.
                if (lefttime>0) {
                    val intent = Intent(this@SearchActivity, TimerActivity::class.java)
                    intent.putExtra("share_chapterId", chapter.id)
                    intent.putExtra("lefttime", lefttime)
                    startActivity(intent)
                } else {
                    // Builds a Story from the chapter's own fields, with the series id as the
                    // story id. The episode and chapter id are passed alongside so the
                    // introduction screen can mark the current chapter.
                    story = Story()
                    story?.id = chapter.fkSeriesId
                    story?.title = chapter.title
                    story?.author = chapter.author
                    story?.cover = chapter.cover
                    story?.introduction = chapter.introduction
                    val intent = Intent(this@SearchActivity, StoryIntroduceActivity::class.java)
                    intent.putExtra("story", story)
                    intent.putExtra("curIndex", chapter.episode)
                    intent.putExtra("curChapterId",chapter.id)
                    startActivity(intent)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Loads only while the list is empty, so a failed or not-yet-started load is retried on
        // every resume, and a filled list is kept.
        if (adapter?.itemCount==0){
            presenter?.getHotStory()
        }
    }

    override fun finish() {
        super.finish()
        // Closes with the bottom_down animation, and anim_no for the screen shown underneath.
        overridePendingTransition(R.anim.anim_no, R.anim.bottom_down)
    }
    override fun createPresenter(): HotStoryPresenter {
        presenter = HotStoryPresenter()
        return presenter as HotStoryPresenter
    }

    /**
     * On failure the list is left as it was. An empty list is retried in onResume.
     */
    override fun onFailed() {

    }

    /**
     * Replaces the whole list with the loaded chapters and redraws it.
     */
    override fun onLoadDataComplete(list: List<Chapter>) {
        adapter?.list = list
        adapter?.notifyDataSetChanged()
    }
}
