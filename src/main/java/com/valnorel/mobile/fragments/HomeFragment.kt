/*
 * Shows a paged list of stories whose rows are grouped lists, loading them through HomePresenter
 * and receiving results through the IHomeView callbacks. The page counter starts at 1 and advances
 * only when a non-empty batch arrives, so load-more and refresh both ask for the page that this
 * state points at. Pull-up load-more, the header tap and the refresh path all end in
 * presenter.loadData(page, size), and item taps open either the reader or the story introduction.
 */
package com.valnorel.mobile.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.HomeDataAdapter
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.mvpview.IHomeView
import com.valnorel.mobile.presenters.HomePresenter
import com.valnorel.mobile.pullrefresh.MaterialRefreshLayout
import com.valnorel.mobile.pullrefresh.MaterialRefreshListener
import com.valnorel.mobile.ui.ReadStoryActivity
import com.valnorel.mobile.ui.StoryIntroduceActivity
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.GlideCircleTransform
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class HomeFragment: BaseFragment<IHomeView,HomePresenter>(),IHomeView, View.OnClickListener{
    override var presenter: HomePresenter? = null
    /**
     * Next page to request; refresh resets it to 1 and onLoaddataComplete increments it after each
     * non-empty batch, so after page 1 arrives the next load-more asks for page 2.
     */
    var page = 1
    val size = 12

    var adapter: HomeDataAdapter? = null
    var refreshview: MaterialRefreshLayout? = null

    /**
     * Host activity, used by the title image tap to call enterTypespage.
     */
    internal var listener: PageopenListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Kept once set; the nullable cast throws if a non-null host does not implement
        // PageopenListener.
        if(listener == null){
            listener = activity as PageopenListener?
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.homeview,parent,false)
        initView(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Loads only while the adapter holds nothing, so returning to the fragment with data
        // already shown does not refetch; initView must have created the adapter before this runs.
        if(adapter!!.isEmpty){
            presenter?.loadData(page,size)
        }
    }

    private fun initView(view: View){
        val listview = view.findViewById(R.id.homelistview) as ListView
        val titleimg = view.findViewById(R.id.titleimg) as ImageView
        val toplayout = view.findViewById(R.id.fragmenthome_top) as FrameLayout
        refreshview = view.findViewById(R.id.refreshview) as MaterialRefreshLayout

        titleimg.setOnClickListener(this)
        toplayout.setOnClickListener(this)

        // The square logo side is 9.7% of screen width, truncated: a 1080 px wide screen gives 104
        // px.
        val imgwidth = (Const.screenWidth*0.097).toInt()
        val imgheight = imgwidth
        Glide.with(HookedApplication.instance).load(R.mipmap.logo)
                .override(imgwidth,imgheight)
                .transform(GlideCircleTransform(HookedApplication.instance))
                .into(titleimg)

        // Pull-down refresh is switched off and only pull-up load-more is enabled; refresh() turns
        // load-more back on after the end of data has disabled it.
        refreshview?.setRefresh(false)
        refreshview?.setLoadMore(true)

        refreshview?.setMaterialRefreshListener(object:MaterialRefreshListener(){
            // The spinner is closed by a fixed 2 s timer, not by the arrival of the data.
            override fun onRefresh(materialRefreshLayout: MaterialRefreshLayout) {
                //刷新
                Observable.timer(2000, TimeUnit.MILLISECONDS).subscribe { refreshview?.finishRefresh() }
                refresh()
            }
            // The load-more spinner closes after 700 ms whatever the outcome of the request.
            override fun onRefreshLoadMore(materialRefreshLayout: MaterialRefreshLayout) {
                //加载更多
                Observable.timer(700, TimeUnit.MILLISECONDS).subscribe { refreshview?.finishRefreshLoadMore() }
                loadMore()
            }
        })

        adapter = HomeDataAdapter()
        adapter?.setOnItemClickListener(object :HomeDataAdapter.OnItemClickListener{
            override fun onItemClick(imageView: ImageView?, story: Story) {
                // Compares with the last story id stored in SPUtils (default 0): a match resumes
                // reading at the saved chapter, position and episode (episode defaults to 1),
                // otherwise the introduction screen opens.
                val laststoryId = SPUtils.get(SPUtils.LAST_CLICK_STORY_ID,0) as Int
                if(laststoryId == story.id){//与上次打开的小说相同
                    val lastchapterid = SPUtils.get(SPUtils.LAST_CHAPTER_ID,0) as Int
                    val lastposition = SPUtils.get(SPUtils.LAST_POSITION,0) as Int
                    val lastepisode = SPUtils.get(SPUtils.LAST_STORY_EPISODE,1) as Int
                    val intent = Intent(HookedApplication.instance,ReadStoryActivity::class.java)
                    intent.putExtra("story",story)
                    intent.putExtra("laststoryname",story.title)
                    intent.putExtra("lastchapterid",lastchapterid)
                    intent.putExtra("lastposition",lastposition)
                    intent.putExtra("curIndex",lastepisode)
                    startActivity(intent)
                }else{
                    val intent = Intent(HookedApplication.instance,StoryIntroduceActivity::class.java)
                    intent.putExtra("story",story)

                    // Passes the cover image's on-screen coordinates and size to the introduction
                    // screen; if imageView is null the location stays at 0,0.
                    val location = intArrayOf(0, 0)
                    imageView?.getLocationOnScreen(location)
                    intent.putExtra("locationX", location[0])
                    intent.putExtra("locationY", location[1])

                    intent.putExtra("width", imageView?.width)
                    intent.putExtra("height", imageView?.height)
                    intent.putExtra("from", Const.FROM_CATEGORY)

                    startActivity(intent)
                    // Suppresses the default activity transition animation.
                    activity.overridePendingTransition(0, 0)
                }
            }
        })
        listview.adapter = adapter
    }

    fun refresh(){
        // Clears the current rows and shows the empty list at once, then waits 1.5 s before
        // reloading page 1 on the main thread.
        adapter?.list?.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        refreshview?.setLoadMore(true)
        Observable.timer(1500,TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            presenter?.loadData(page,size)
        }
    }

    fun loadMore(){
        // Requests whatever page the counter points at; page advances only in onLoaddataComplete,
        // so after a failure the next call asks for the same page.
        presenter?.loadData(page,size)
    }


    override fun onClick(view: View?) {
        when(view?.id){
            R.id.titleimg -> {
                listener?.enterTypespage()
            }
            R.id.fragmenthome_top->{
                refresh()
            }
        }
    }

    override fun showDialog() {
        (view!!.findViewById(R.id.progressbar) as ProgressBar).visibility = View.VISIBLE
    }

    /**
     * Hides the progress bar, reports that there is no data and stops the refresh spinner, leaving
     * page unchanged.
     */
    override fun onFailed() {
        (view!!.findViewById(R.id.progressbar) as ProgressBar).visibility = View.GONE
        val message = getString(R.string.nodata)
        ToastUtil.toast(message)
        refreshview?.finishRefresh()
    }

    /**
     * Stores the new presenter in the overriding property as well as returning it; BaseFragment
     * then attaches this fragment as its view.
     */
    override fun createPresenter(): HomePresenter {
        presenter = HomePresenter()
        return presenter as HomePresenter
    }

    override fun onLoaddataComplete(list: ArrayList<ArrayList<Story>>) {
        (view!!.findViewById(R.id.progressbar) as ProgressBar?)?.visibility = View.GONE
        // A non-empty result replaces a null adapter list or is appended to the existing one; an
        // empty result means no more data, so load-more stays disabled until refresh re-enables
        // it.
        if(list.size>0){
            if(adapter?.list == null){
                adapter?.list = list
            }else{
                adapter?.list?.addAll(list)
            }

            adapter?.notifyDataSetChanged()
            page++
        }else{
            val message = getString(R.string.nomoredata)
            ToastUtil.toast(message)
            refreshview?.setLoadMore(false)
        }
    }

}
