/*
 * Shows a story chapter one line at a time in a list, and saves where the reader stopped. A
 * UITimer tick or a tap calls playStory, which moves rows from currentlist (the fetched page not
 * yet shown) into the adapter and merges runs of category-2 rows. When currentlist runs dry it
 * asks the presenter for the next page. An empty page leads to a chapter lookup and the
 * next-chapter guide, and playNextStory resets the counters for the new chapter. page,
 * allreadcount, repeatcount, curIndex and curchapterId are shared by these steps, and onPause
 * saves them either through the presenter or to the local database.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.AdapterView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.StoryAdapter
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.beans.StoryContent
import com.valnorel.mobile.beans.StoryHistory
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryHistoryEntity
import com.valnorel.mobile.mvpview.IReadStoryView
import com.valnorel.mobile.presenters.ReadStoryPresenter
import com.valnorel.mobile.util.AppUtil
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil
import com.valnorel.mobile.util.UITimer

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.readstoryview.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * The activity is its own presenter view and the listener for clicks, long clicks, list items and
 * touches; the synthetic view references it uses are only valid after setContentView in onCreate.
 */
class ReadStoryActivity : BaseActivity<IReadStoryView, ReadStoryPresenter>(), IReadStoryView, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {


    /**
     * Set from the story's title or, when there is none, from laststoryname; used in chapter
     * titles and saved on pause.
     */
    var storyname: String? = null
    var laststoryname: String? = null

    var nextTitle: String? = null
    var curTitle: String? = null
    /**
     * Id of the chapter being read; drives page requests and is what onPause and jump2Timerpage
     * persist.
     */
    var curchapterId: Int = 0
    var nextchapterId: Int = 0
    var lastchapterid: Int = 0
    /**
     * Number of lines already read in the resumed chapter; it is used both as the first request's
     * size and as the number of rows shown at once on resume.
     */
    var lastposition: Int = 0

    var adapter: StoryAdapter? = null
    var presenter: ReadStoryPresenter? = null
    var story: Story? = null
    /**
     * Fetched rows not yet shown; playStory always takes from index 0, and null means nothing has
     * loaded yet.
     */
    var currentlist: MutableList<StoryContent>? = null
    var timer: UITimer? = null
    /**
     * Set once no next chapter exists or the chapter lookup failed; it blocks further page
     * requests and the play button.
     */
    var hasDone: Boolean = false
    /**
     * Keeps repeated timer ticks from sending a second page request while one is pending;
     * onLoadDataComplete and onFailed clear it.
     */
    var isLoading: Boolean = false
    var speed: Int = 1500
    var allowautoplay: Boolean = true
    /**
     * Lines shown in the current chapter, saved as the read position; it is reset to 1 when a
     * chapter ends or a new one starts.
     */
    var allreadcount: Int = 0
    /**
     * How many rows at the start of the next page were already shown; calPagecount sets it and
     * onLoadDataComplete drops that many rows.
     */
    var repeatcount: Int = 0
    val SIZE: Int = 100
    /**
     * Next page to request. It is bumped on every non-empty page, and calPagecount recomputes it
     * after a bulk restore.
     */
    var page: Int = 1
    /**
     * Chapter number counted from 1. Because of this, chapterList[curIndex] is the chapter after
     * the current one.
     */
    var curIndex: Int = 1
    var chapterList: List<Chapter>? = null
    /**
     * Becomes false only when the intent carries a chapter id above 0 and a position above 1,
     * which means playback resumes partway through.
     */
    var readFromstart: Boolean = true
    /**
     * y_start and y_end hold the touch positions that onTouch compares to tell a downward drag
     * from other gestures.
     */
    var y_start: Float = 0f
    var y_end: Float = 0f
    /**
     * Caller code from the intent. Const.FROM_LIBRARY makes loadData take the checkUpdate path.
     */
    var from: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.readstoryview)
        // Intent parameters must be read before the first load, and the title view is already
        // inflated here.
        getIntentParams()
        initView()
        initTimer()
    }

    /**
     * Builds the timer with the stored speed (default 1500). Each tick advances playback, but only
     * once a page has arrived.
     */
    fun initTimer() {
        speed = SPUtils.get(SPUtils.SPEED, 1500) as Int
        timer = UITimer(speed, object : UITimer.OnUITimer {
            override fun onTimer() {
                if (null != currentlist) {
                    playStory()
                }
            }
        })
    }

    /**
     * loadData only does work while the adapter is null, so returning to this screen does not
     * refetch; the timer resumes only if autoplay was on.
     */
    override fun onResume() {
        super.onResume()
        loadData()
        if (allowautoplay) {
            if (timer?.isPause as Boolean) {
                timer?.restart()
            }
        }
    }

    /**
     * Pauses autoplay and persists progress. On the first-run path the chapter id is taken from
     * preferences instead of the current one, and nothing is saved unless that id is positive.
     */
    override fun onPause() {
        super.onPause()
        if (allowautoplay) {
            if (timer?.isRunning as Boolean) {
                timer?.pause()
            }
        }
        val isfirst = SPUtils.get(SPUtils.FIRST, true) as Boolean
        if (isfirst) {
            curchapterId = SPUtils.get(SPUtils.LAST_CHAPTER_ID, 0) as Int
        }
        if ( curchapterId > 0) {
            // These keys are what a later launch reads to resume this story, chapter number,
            // chapter and line.
            SPUtils.put(SPUtils.LAST_STORYNAME, storyname ?: "")
            SPUtils.put(SPUtils.LAST_POSITION, allreadcount)
            SPUtils.put(SPUtils.LAST_STORY_EPISODE, curIndex)
            SPUtils.put(SPUtils.LAST_CHAPTER_ID, curchapterId)
            /*判断登录来觉得是保存到远程还是本地*/
            val haslogin = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
            if (haslogin) {
                val history = StoryHistory()
                history.fkSeriesId = story?.id ?: 0
                history.fkStoryId = curchapterId
                history.readLine = allreadcount
                history.chargeTime = TimerActivity.lefttime
                history.updateTime = DateUtil.getCurrentTime()
                // The presenter receives a JSON array holding this single history record.
                val json = "[" + JSON.toJSONString(history) + "]"
                presenter?.uploadStoryHistory(json)
            } else {
                saveHistoryLocal()
            }
        }
    }

    /**
     * The timer is set to null after stopping so its tick callback is no longer reachable from
     * this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.stop()
        allowautoplay = false
        timer=null
    }

    fun getIntentParams() {
        story = intent.getParcelableExtra("story")
        lastchapterid = intent.getIntExtra("lastchapterid", 0)
        lastposition = intent.getIntExtra("lastposition", 0)
        laststoryname = intent.getStringExtra("laststoryname")
        from = intent.getIntExtra("from", -1)
        // The resume chapter is always the intent's chapter; the check below only decides whether
        // playback restarts from the top.
        curchapterId = lastchapterid
        if (lastchapterid>0 && lastposition>1) {
            readFromstart = false
            curchapterId = lastchapterid
        }
        curIndex = intent.getIntExtra("curIndex", 1)
        // A curIndex of 0 is treated as the first chapter so titles and next-chapter lookups stay
        // counted from 1.
        if (curIndex == 0) {
            curIndex = 1
        }
        storyname = story?.title ?: laststoryname
        if (!TextUtils.isEmpty(storyname)) {
            curTitle = storyname + "-第" + curIndex + "章"
            titletxt.text = curTitle
        }
    }

    /**
     * Wires navigation and listeners. The back arrow just finishes if a MainActivity exists,
     * otherwise it starts one first, so the user never lands outside the app.
     */
    fun initView() {
        toolbar.setNavigationOnClickListener {
            if (AppUtil.isExsitActivity(MainActivity::class.java)) {
                finish()
            } else {
                val intent = Intent(this@ReadStoryActivity, MainActivity::class.java)
                intent.putExtra("from", Const.FROM_READSTORY)
                startActivity(intent)
                finish()
            }
        }
        val firstenter = SPUtils.get(SPUtils.FIRST_ENTER, true) as Boolean
        // The hand hint appears only on the very first entry; the flag is cleared at once and a
        // later tap hides the hint.
        if (firstenter) {
            hand.visibility = View.VISIBLE
            hand.setImageResource(R.mipmap.hand)
            SPUtils.put(SPUtils.FIRST_ENTER, false)
        }
        playbtn.setOnClickListener(this)
        storylist.onItemClickListener = this
        storylist.onItemLongClickListener = this
        // onTouch returns false, so the list and header still get their normal click and scroll
        // handling after the drag check.
        storylist.setOnTouchListener(this)
        toplayout.setOnTouchListener(this)
        toplayout.setOnClickListener(this)
        toplayout.setOnLongClickListener(this)
        readnextguideview.setOnClickListener(this)
        top_author.setOnClickListener(this)
        chapters.setOnClickListener(this)
        startimg.setOnClickListener(this)
        storyimg.setOnClickListener(this)
        backbtn.setOnClickListener(this)
        storylist.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })
    }

    /*保存历史记录到本地*/
    fun saveHistoryLocal() {
        // Saves one history row keyed by story id. An empty table gets an insert, a known id gets
        // an update, and any other id goes through insertOrReplace.
        val history = StoryHistoryEntity()
        history.id = story?.id ?: 0
        history.lastchapterid = curchapterId.toLong()
        history.title = storyname
        history.author = story?.author
        history.cover = story?.cover
        history.lasteposide = curIndex
        history.lastposition = allreadcount
        // An empty table gets a plain insert; otherwise stored ids are compared against
        // the story id to pick update or insertOrReplace.
        val list = DbHelper.getDao().queryBuilder(StoryHistoryEntity::class.java).list()
        if (list.size == 0) {
            DbHelper.getDao().storyHistoryEntityDao.insert(history)
        } else {
            val isExist = isExist(list)
            if (isExist){
                DbHelper.getDao().storyHistoryEntityDao.update(history)
            }else{
                DbHelper.getDao().storyHistoryEntityDao.insertOrReplace(history)
            }
        }
    }

    /**
     * Linear scan by id; with no story loaded the comparison is against 0.
     */
    fun isExist(list: List<StoryHistoryEntity>): Boolean {
        for (i in list.indices) {
            if (list[i].id == (story?.id ?: 0)) {
                return true
            }
        }
        return false
    }

    /**
     * Runs its body once, when the adapter is first created, and picks one of three requests. A
     * logged-in reader resumes from the remote record. A guest gets either a full page or exactly
     * lastposition rows, e.g. 37. The first-run path or an entry from the library calls
     * checkUpdate instead.
     */
    fun loadData() {
        val isfirst = SPUtils.get(SPUtils.FIRST, true) as Boolean
        val haslogin = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        if (adapter==null) {
            adapter = StoryAdapter()
            storylist.adapter = adapter
            if (!isfirst && from != Const.FROM_LIBRARY) {
                if (haslogin) {
                    /*已登录情况下从远程获取历史纪录*/
                    presenter?.getStoryContentOnLogin(curchapterId)
                } else {
                    /*未登录情况下从本地获取历史纪录*/
                    if (readFromstart) {
                        presenter?.getStoryContent(curchapterId, page, SIZE)
                    } else {
                        presenter?.getStoryContent(curchapterId, page, lastposition)
                    }
                }
            } else {
                presenter?.checkUpdate()
            }
        }
    }

    /**
     * The presenter is kept in a field as well, so callbacks can use it without going through the
     * base class.
     */
    override fun createPresenter(): ReadStoryPresenter {
        presenter = ReadStoryPresenter()
        return presenter as ReadStoryPresenter
    }

    override fun onFailed() {
        dismissDialog()
        // A failed page request lets a later tick ask again.
        isLoading = false
    }

    /**
     * A non-empty page bumps page and becomes the pending list. Once rows are already on screen,
     * the first repeatcount rows are dropped because they were shown earlier. playStory then shows
     * the next row at once. An empty page marks the end of the chapter.
     */
    override fun onLoadDataComplete(list: List<StoryContent>) {
        dismissDialog()
        isLoading = false
        if (list.size > 0) {
            page++
            currentlist = list.toMutableList()
            if (adapter?.list != null && repeatcount > 0) {
                val repeatlist = ArrayList<StoryContent>()
                for (i in 0 until repeatcount) {
                    repeatlist.add((currentlist as MutableList<StoryContent>)[i])
                }
                currentlist?.removeAll(repeatlist)
                repeatcount = 0
            }
            playStory()
        } else {
            val seriesId = story?.id ?: 0
            // The chapter lookup runs only for a known series and only while the next-chapter
            // guide is hidden, so repeated empty pages do not stack lookups.
            if (!hasDone && seriesId > 0) {
                if (adapter?.list != null && readnextguideview.visibility == View.GONE) {
                    presenter?.getChapterDetials(seriesId)
                }
            }
        }
    }

    /*从头开始读*/
    override fun readFromstart() {
        readFromstart = true
        presenter?.getStoryContent(curchapterId, page, 1)
    }

    /**
     * The chapter list is kept so the chapters screen can receive it as JSON.
     */
    override fun onGetChapters(list: List<Chapter>) {
        chapterList = list
        prepareNextchapter(list)
    }

    /**
     * Cover art and author come from the first chapter. If curIndex < total, playback pauses and
     * the guide shows the next chapter. Example: curIndex 3 with 5 chapters gives list[3],
     * labelled chapter 4 of 5. Otherwise the story is finished and only the back button remains.
     * An empty list changes nothing.
     */
    fun prepareNextchapter(list: List<Chapter>) {
        val total = list.size
        if (total > 0) {
            val firstChapter = list[0]
            val img = Const.IMGBAEURL + firstChapter.cover
            val author = firstChapter.author
            if (curIndex < total) {
                pause()
                hideGuideView(false)
                top_storyname.text = curTitle
                top_author.text = Html.fromHtml("<u>" + author + "</u>")
                nextTitle = storyname + "-第" + (curIndex + 1) + "章"
                bottom_storyname.text = nextTitle
                bottom_author.text = author
                chapters.text = "第" + (curIndex + 1) + "章(共" + total + "章)"
                Glide.with(HookedApplication.instance).load(img).into(storyimg)
                nextchapterId = list[curIndex].id//curIndex是已读章节数,从0开始的角标变成从1开始的状态
            } else {
                hasDone = true
                allreadcount = 1
                pause()
                playbtn.visibility = View.GONE
                backbtn.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Treats a failed chapter lookup exactly like reaching the last chapter.
     */
    override fun onGetChaptersFailed() {
        hasDone = true
        allreadcount = 1
        pause()
        playbtn.visibility = View.GONE
        backbtn.visibility = View.VISIBLE
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.playbtn -> {
                // Any tap on the play button or header also dismisses the first-entry hand hint.
                if (hand.visibility == View.VISIBLE) {
                    hand.visibility = View.GONE
                }
                // Toasts that the story has been read to the end.
                if (!hasDone) {
                    changePlayState()
                } else {
                    ToastUtil.toast("本故事已读完")
                }
            }
            R.id.toplayout -> {
                if (hand.visibility == View.VISIBLE) {
                    hand.visibility = View.GONE
                }
                val lefttime = TimerActivity.lefttime
                // While timer time remains, taps go to the timer screen instead of playing.
                if (lefttime > 0) {
                    jump2Timerpage(lefttime)
                } else {
                    clicktoPlay()
                }
            }
            R.id.top_author -> {
                hideGuideView(true)
                val intent = Intent(this, StoryIntroduceActivity::class.java)
                intent.putExtra("story", story)
                intent.putExtra("curIndex", curIndex)
                intent.putExtra("curChapterId", curchapterId)
                startActivity(intent)
                // The introduction screen gets the current chapter and this activity closes, so
                // that screen decides how reading resumes.
                finish()
            }
            R.id.chapters -> {
                val intent = Intent(this, ChaptersDetialActivity::class.java)
                intent.putExtra("storyname", story?.title)
                intent.putExtra("story", story)
                // The chapter list is only attached once onGetChapters has stored it.
                chapterList?.let { intent.putExtra("json", JSON.toJSONString(it)) }
                startActivity(intent)
            }
            R.id.startimg -> {
                playNextStory()
            }
            R.id.backbtn -> {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("from", Const.FROM_READSTORY)
                // CLEAR_TOP removes screens stacked above an existing MainActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Switches to the next chapter. Shown rows are cleared and page goes back to 1. The request
     * uses nextchapterId directly, so it is correct even before curchapterId is updated below.
     */
    fun playNextStory() {
        hideGuideView(true)
        adapter?.list?.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter?.getStoryContent(nextchapterId, page, SIZE)
        allreadcount = 1
        curIndex++
        curchapterId = nextchapterId
        curTitle = nextTitle
        titletxt.text = curTitle
    }

    /*是否展示下一章的通知视图*/
    fun hideGuideView(hide: Boolean) {
        if (hide) {
            val anim = AnimationUtils.loadAnimation(this, R.anim.down_from_top_500)
            readnextguideview.startAnimation(anim)
            readnextguideview.visibility = View.GONE
        } else {
            val anim = AnimationUtils.loadAnimation(this, R.anim.up_from_bottom_500)
            readnextguideview.startAnimation(anim)
            readnextguideview.visibility = View.VISIBLE
            allreadcount = 1
        }
    }

    /**
     * While timer time remains it redirects to the timer screen; otherwise it toggles between
     * autoplay and pause.
     */
    fun changePlayState() {
        val lefttime = TimerActivity.lefttime
        if (lefttime > 0) {
            jump2Timerpage(lefttime)
        } else {
            if (timer?.isRunning as Boolean) {
                pause()
            } else {
                start()
            }
        }
    }

    /**
     * allowautoplay mirrors the button state so onResume and onPause know whether to touch the
     * timer.
     */
    fun start() {
        timer?.restart()
        allowautoplay = true
        playbtn.setImageResource(R.mipmap.stop)
    }

    fun pause() {
        timer?.pause()
        allowautoplay = false
        playbtn.setImageResource(R.mipmap.start)
    }

    /**
     * Returning true consumes the long press so no click follows; the button stays hidden once the
     * story is done.
     */
    override fun onLongClick(v: View?): Boolean {
        if (!hasDone) {
            playbtn.visibility = View.VISIBLE
        }
        return true
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val lefttime = TimerActivity.lefttime
        if (lefttime > 0) {
            jump2Timerpage(lefttime)
        } else {
            clicktoPlay()
        }
    }

    override fun onItemLongClick(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long): Boolean {
        if (!hasDone) {
            playbtn.visibility = View.VISIBLE
        }
        return true
    }

    /**
     * Manual step mode. Autoplay is turned off, a running timer is stopped, and each further tap
     * shows one more line. Outside the first run, the toolbar is hidden too.
     */
    fun clicktoPlay() {
        playbtn.visibility = View.GONE
        allowautoplay = false
        if (timer?.isRunning as Boolean) {
            timer?.stop()
            playbtn.visibility = View.GONE
        } else {
            val isfirst = SPUtils.get(SPUtils.FIRST, true)as Boolean
            if (!isfirst&&toolbar.visibility == View.VISIBLE) {
                toolbar.visibility = View.GONE
            }
            if (null != currentlist) {
                playStory()
            }
        }
    }

    /**
     * The first call, while the adapter has no list, restores in bulk. A guest starting over sees
     * one row, a resuming guest sees the first lastposition rows, and a logged-in reader sees the
     * whole page. Each later call moves one row. An empty pending list fetches the next page, or
     * on the first run finishes after 500 ms.
     */
    fun playStory() {
        val haslogin = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        if (adapter?.list == null) {
            if (!haslogin)
            {
                if (readFromstart){
                    showFirstStoryItem()
                }else{
                    //获取到需要的行数
                    val list = ArrayList<StoryContent>()
                    currentlist?.take(lastposition)?.let { list.addAll(it) }
                    adapter?.list = getMergerlist(list)
                    adapter?.notifyDataSetChanged()
                    allreadcount += lastposition
                    currentlist?.removeAll(list)
                    // After a bulk restore, calPagecount turns the lines shown into the page and
                    // overlap for the next request.
                    calPagecount(  )
                }
            }else{
                adapter?.list = getMergerlist(currentlist)
                adapter?.notifyDataSetChanged()
                allreadcount += (currentlist?.size ?: 1)
                currentlist?.clear()
                calPagecount()
            }
        } else {
            val currentsize = currentlist?.size ?: 0
            if (currentsize > 0) {
                val curStory = (currentlist as MutableList<StoryContent>)[0]
                // A row marked charge 1 opens the timer screen with the full allowance and records
                // the start time in preferences.
                if (curStory.charge == 1) {
                    jump2Timerpage(TimerActivity.totalseconds)
                    val format = "yyyy-MM-dd HH:mm:ss"
                    SPUtils.put(SPUtils.STARTTIME, DateUtil.setFormat(format))
                }
                adapter?.list?.add(curStory)
                // Merging is rerun over the whole shown list so a category-2 run that has just
                // ended gets combined.
                adapter?.list = getMergerlist(adapter?.list)
                adapter?.notifyDataSetChanged()
                currentlist?.removeAt(0)
                allreadcount++
            } else {
                val isfirst = SPUtils.get(SPUtils.FIRST, true) as Boolean
                if (!isfirst) {
                    if (!hasDone && !isLoading) {
                        isLoading = true
                        presenter?.getStoryContent(curchapterId, page,  SIZE)
                    }
                } else {
                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(object : Action1<Long> {
                        override fun call(time: Long?) {
                            handleAfterfirst()
                        }
                    })
                }
            }
        }
    }

    /**
     * Expects currentlist to hold at least one row; it shows that row and drops it from the
     * pending list.
     */
    fun showFirstStoryItem() {
        adapter?.list = mutableListOf((currentlist as MutableList<StoryContent>)[0])
        adapter?.notifyDataSetChanged()
        currentlist?.removeAt(0)
        allreadcount++
    }

    fun calPagecount() {
        if (allreadcount < SIZE) {
            page = 1
        } else {
            page = allreadcount / SIZE + 1
        }
        repeatcount = allreadcount % SIZE
    }

    /*处理首次进入的数据*/
    fun handleAfterfirst() {
        val storyId = SPUtils.get(SPUtils.LOCAL_STORYID, 1)as Int
        val chapterId = SPUtils.get(SPUtils.LOCAL_CHAPTERID, 1)as Int
        val title = SPUtils.get(SPUtils.LOCAL_TITLE, "")as String
        val author = SPUtils.get(SPUtils.LOCAL_AUTHOR, "")as String
        val cover = SPUtils.get(SPUtils.LOCAL_COVER, "")as String
        val entity = StoryHistoryEntity()
        entity.id = storyId
        entity.lastchapterid = chapterId.toLong()
        entity.title = title
        entity.author = author
        entity.cover = cover
        entity.lasteposide = 1
        entity.lastposition = 1
        DbHelper.getDao().storyHistoryEntityDao.insertOrReplace(entity)
        SPUtils.put(SPUtils.FIRST, false)
        val intent = Intent(this, MainActivity ::class.java)
        intent.putExtra("from", Const.FROM_READSTORY)
        startActivity(intent)
        finish()
    }

    /*把连续的elementCategory为2的条目合并成一条*/
    fun getMergerlist(currentlist: List<StoryContent>?): MutableList<StoryContent>? {
        val list = ArrayList<StoryContent>()
        if (null != currentlist) {
            for (content in currentlist) {
                list.add(content)
                for ((index, curStory) in list.withIndex()) {
                    if (index > 2) {
                        val lastStory = list[index - 1]
                        if (lastStory.elementCategory == 2 && curStory.elementCategory != 2) {
                            var i = index - 1
                            val sublist = ArrayList<StoryContent>()
                            var beforeRunIndex=-1
                            if (i>=0)
                            {
                                // Walks back from the end of the run; beforeRunIndex stays -1 when the run
                                // starts at index 0, so beforeRunIndex + 1 is still the run's first row.
                                for (ii in i downTo 0) {
                                    val story = list[ii]
                                    if (story.elementCategory == 2) {
                                        sublist.add(story)
                                    }else{
                                        beforeRunIndex = ii
                                        break
                                    }
                                }
                            }
                            var newContent = ""
                            val size = sublist.size
                            if (size>=2){
                                for (ll in size - 1 downTo  0 )
                                {
                                    if (ll>0)
                                    {
                                        newContent += sublist[ll].content + "\n\n"
                                    }else{
                                        newContent += sublist[ll].content
                                    }
                                }
                                list[beforeRunIndex+1].content = newContent
                                list[beforeRunIndex+1].elementCategory = 5
                                // The run's first row is the last one collected; it is taken out
                                // of sublist so it survives removeAll.
                                sublist.removeAt(size-1)
                                list.removeAll(sublist)
                                // the list was modified, so its iteration cannot go on
                                break
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Only after the first run: on release, a 200 ms delay on the main thread shows the toolbar if
     * the finger moved down more than 50 px, otherwise it hides it. Returning false leaves the
     * event to the view.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val isfirst = SPUtils.get(SPUtils.FIRST, true) as Boolean
        if (!isfirst) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    y_start = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    y_end = event.y
                }
                MotionEvent.ACTION_UP -> {
                    Observable.timer(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<Long> {
                        override fun call(time: Long?) {
                            if (y_end - y_start > 50) {
                                toolbar.visibility = View.VISIBLE
                            } else {
                                toolbar.visibility = View.GONE
                            }
                        }
                    })
                }
            }
        }
        return false
    }

    /**
     * Stops autoplay before leaving. The chapter id handed to the timer screen is also stored
     * under SHARE_CHAPTERID, and on the first run it comes from LAST_CHAPTER_ID (default 1).
     */
    fun jump2Timerpage(leftseconds: Long) {
        playbtn.setImageResource(R.mipmap.start)
        timer?.stop()
        allowautoplay = false
        val first = SPUtils.get(SPUtils.FIRST, true)as Boolean
        if(first){
            curchapterId = SPUtils.get(SPUtils.LAST_CHAPTER_ID, 1)as Int
        }
        SPUtils.put(SPUtils.SHARE_CHAPTERID, curchapterId)
        val intent = Intent(this, TimerActivity::class.java)
        intent.putExtra("story", story)
        intent.putExtra("share_chapterId", curchapterId)
        intent.putExtra("lefttime", leftseconds)
        startActivity(intent)
    }

    /**
     * The presenter's loading dialog is shown as this inline progress bar.
     */
    override fun showDialog() {
        progressbar.visibility = View.VISIBLE
    }

    override fun dismissDialog() {
        progressbar.visibility = View.GONE
    }

    /**
     * Back first closes an open next-chapter guide, and a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (readnextguideview.visibility == View.VISIBLE) {
            hideGuideView(true)
        } else {
            finish()
        }
    }

}
