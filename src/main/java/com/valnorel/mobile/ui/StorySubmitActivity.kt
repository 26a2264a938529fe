/*
 * Lets a writer fill in or edit a story's series details and a chapter's details, then save or
 * submit them through StorySubmitPresenter. The intent supplies story, chapter and a from mode,
 * and initView uses that mode with the story's isSubmited flag to pick which sections are shown
 * and what the toolbar's right button does. When that button is tapped, getSeriesInfo and
 * getChapterInfo copy the form fields and any picked cover into the entities before the matching
 * presenter call. The presenter answers through the IStorySubmitView callbacks, which finish the
 * screen and post EventBus events. Covers come back from PhotoSelectActivity through
 * onActivityResult, and a first-use guide GIF is played and then hidden by a timer.
 */
package com.valnorel.mobile.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.StringSignature
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Category
import com.valnorel.mobile.beans.UpdateSeriesEvent
import com.valnorel.mobile.beans.WriteStoryEvent
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.mvpview.IStorySubmitView
import com.valnorel.mobile.presenters.StorySubmitPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil
import com.valnorel.mobile.views.MyToolbar
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class StorySubmitActivity : BaseActivity<IStorySubmitView, StorySubmitPresenter>(), IStorySubmitView, View.OnClickListener {


    /**
     * Taken from the "story" extra; most paths cast its isSubmited to Boolean, so it must be
     * non-null or the cast throws.
     */
    var story: StoryInfoEntity? = null
    /**
     * Taken from the "chapter" extra; it must be non-null whenever from is not Const.FROM_SERIES,
     * because the submit handler casts its isSubmited flag.
     */
    var chapter: ChapterInfoEntity? = null
    /**
     * Mode from the "from" extra, compared against Const.FROM_SERIES, FROM_SUBMIT and FROM_EDIT;
     * with the default -1, the submit button only closes the keyboard.
     */
    var from = -1
    /**
     * Set by the radio group, which is shown only for an already submitted series; it is passed to
     * updateSeriesInfo and checked again in onSubmitSuccess.
     */
    var syncAuthor: Boolean = false
    /**
     * Categories parsed in showSeriesInfo, including the one the spinner filters out;
     * getCategoryValue looks names up here, and it stays null if showSeriesInfo never ran.
     */
    var list: MutableList<Category>? = null
    var presenter: StorySubmitPresenter? = null
    /**
     * Request codes for PhotoSelectActivity; onActivityResult uses them to decide which cover
     * field and image view take the result.
     */
    val SELECT_SERIES_IMG = 100
    val SELECT_CHAPTER_IMG = 101
    /**
     * Image path returned by the picker, null until a series cover is picked; getSeriesInfo
     * prefers it over the story's stored image.
     */
    var seriescover: String? = null
    var chaptercover: String? = null
    /**
     * Timer that hides the guide after one play of its GIF; each new play replaces it, and
     * onDestroy unsubscribes it.
     */
    var guideSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.storysubmitview)
        // Parameters have to be read before initView, which branches on from, story and chapter.
        getIntentParams()
        initView()
    }

    override fun createPresenter(): StorySubmitPresenter {
        // Kept in a typed field, which every presenter call in this class goes through; before
        // this runs, the presenter?. calls are skipped.
        presenter = StorySubmitPresenter()
        return presenter as StorySubmitPresenter
    }


    private fun getIntentParams() {
        story = intent.getParcelableExtra("story")
        chapter = intent.getParcelableExtra("chapter")
        from = intent.getIntExtra("from", -1)
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard when the screen is paused, using the story name field as its
        // anchor view.
        KeyboardUtil.closeKeybord(findViewById(R.id.storynameEdit) as EditText)
    }

    override fun onDestroy() {
        // the guide's hiding timer must not outlive the screen
        guideSubscription?.unsubscribe()
        super.onDestroy()
    }

    private fun initView() {
        (findViewById(R.id.toolbar) as MyToolbar).setOnLeftBtnclickListener(object : MyToolbar.OnLeftBtnclickListener {
            override fun leftClick() {
                finish()
            }
        })

        (findViewById(R.id.toolbar) as MyToolbar).setOnRightBtnclickListener(object : MyToolbar.OnRightBtnclickListener {
            override fun rightClick() {

                KeyboardUtil.closeKeybord(findViewById(R.id.storynameEdit) as EditText)
                // Read before the branch because every mode uses it; the cast throws if story is
                // null.
                var isSeriesSubmited = story?.isSubmited as Boolean
                if (from == Const.FROM_SERIES) {
                    getSeriesInfo()
                    // An unsubmitted series is only saved locally, and a submitted one is updated
                    // remotely together with the author-sync choice.
                    if (!isSeriesSubmited) {
                        presenter?.saveSeriesInfoLocal(story as StoryInfoEntity)
                    } else {
                        presenter?.updateSeriesInfo(story as StoryInfoEntity, syncAuthor)
                    }
                } else {
                    // Same value as above; chapter must also be non-null here, even when the
                    // chapter flag is never used.
                    isSeriesSubmited = story?.isSubmited as Boolean
                    val isChapterSubmited = chapter?.isSubmited as Boolean
                    // FROM_SUBMIT has three cases. If the series is unsubmitted, both entities are
                    // sent together. If only the chapter is unsubmitted, the chapter is sent
                    // alone. If both are submitted, the chapter is updated.
                    if (from == Const.FROM_SUBMIT) {
                        if (!isSeriesSubmited) {
                            getSeriesInfo()
                            getChapterInfo()
                            presenter?.submit(story as StoryInfoEntity, chapter as ChapterInfoEntity)
                        } else {
                            if (!isChapterSubmited) {
                                getChapterInfo()
                                presenter?.submitChapter(chapter as ChapterInfoEntity)
                            } else {
                                getChapterInfo()
                                presenter?.updateChapterInfo(chapter as ChapterInfoEntity)
                            }
                        }
                    } else if (from == Const.FROM_EDIT) {

                        // FROM_EDIT never calls submitChapter: once the series is submitted, the
                        // chapter is always updated, whatever its own flag says.
                        if (!isSeriesSubmited) {
                            getSeriesInfo()
                            getChapterInfo()
                            presenter?.submit(story as StoryInfoEntity, chapter as ChapterInfoEntity)

                        } else {
                            getChapterInfo()
                            presenter?.updateChapterInfo(chapter as ChapterInfoEntity)
                        }

                    }
                }

            }
        })


        (findViewById(R.id.radiogroup) as RadioGroup).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                // The IDs are fetched from the views at run time, so when can match them; radio1
                // turns author sync off and radio2 turns it on.
                findViewById<View>(R.id.radio1).id -> {
                    syncAuthor = false
                }
                findViewById<View>(R.id.radio2).id -> {
                    syncAuthor = true
                }
            }
        }



        // The series-only mode hides the chapter form, and it shows the author-sync choice and a
        // Submit label only once the series has been submitted.
        if (from == Const.FROM_SERIES) {
            (findViewById(R.id.toolbar) as MyToolbar).setTitle(getString(R.string.seriesinfo))
            findViewById<View>(R.id.chapterinfolayout).visibility = View.GONE
            val isSubmited = story?.isSubmited as Boolean
            if (isSubmited) {
                findViewById<View>(R.id.radiogroup).visibility = View.VISIBLE
                (findViewById(R.id.toolbar) as MyToolbar).setRightText(getString(R.string.submit))
            } else {
                (findViewById(R.id.toolbar) as MyToolbar).setRightText(getString(R.string.save))
            }

            showSeriesInfo()
        } else {
            (findViewById(R.id.toolbar) as MyToolbar).setTitle(getString(R.string.chapterinfo))
            // For a submitted series, the series form and the chapter image block are hidden, and
            // showChapterInfo then draws the chapter cover into the series image view.
            val isSubmited = story?.isSubmited as Boolean
            if (isSubmited) {
                findViewById<View>(R.id.seriesinfolayout).visibility = View.GONE
                findViewById<View>(R.id.chapterinfo).visibility = View.GONE
                findViewById<View>(R.id.chapterimglayout).visibility = View.GONE
                showChapterInfo()

            } else {
                showSeriesInfo()
                showChapterInfo()
            }
        }


        // Cover area height is 37.5% of the screen height, e.g. a 1920-pixel screen gives (1920 *
        // 0.375).toInt() = 720.
        var params = findViewById<View>(R.id.coverlayout).layoutParams
        params.height = (Const.screenHeight * 0.375).toInt()
        findViewById<View>(R.id.coverlayout).layoutParams = params

        findViewById<View>(R.id.addseriescover).setOnClickListener(this)
        findViewById<View>(R.id.addchaptercover).setOnClickListener(this)
        findViewById<View>(R.id.addseriestext).setOnClickListener(this)
        findViewById<View>(R.id.addchaptertext).setOnClickListener(this)
        findViewById<View>(R.id.step1).setOnClickListener(this)
        findViewById<View>(R.id.guidegif).setOnClickListener(this)
        findViewById<View>(R.id.skip).setOnClickListener(this)

        // FIRST_SUBMIT defaults to true, so the guide appears on first use; both guide-showing
        // methods write false, so later launches skip it unless step1 is tapped.
        val firstsubmit = SPUtils.get(SPUtils.FIRST_SUBMIT, true) as Boolean
        if (firstsubmit) {
            findViewById<View>(R.id.guidegif).visibility = View.VISIBLE
            // The presenter answers through onGuidegifChanged or onGetgifFailed, and either one
            // starts a GIF.
            presenter?.checkGuidegif()
        }


    }


    /**
     * 获取小说信息
     */
    fun getSeriesInfo() {
        // Overwrites the story's name, author and description with whatever the fields hold, empty
        // text included.
        val storyname = findViewById(R.id.storynameEdit) as EditText
        val storynameStr = storyname.text.toString()
        val authorEdit = findViewById(R.id.authorEdit) as EditText
        val authorEditStr = authorEdit.text.toString()
        val descEdit = findViewById(R.id.descEdit) as EditText
        val descEditStr = descEdit.text.toString()

        story?.storyname = storynameStr
        story?.author = authorEditStr
        story?.desc = descEditStr
        val isSubmited = story?.isSubmited as Boolean

        // A picked cover always wins. Without one, a submitted story gets an empty string, and an
        // unsubmitted story keeps its existing storyimg.
        if (!TextUtils.isEmpty(seriescover)) {
            story?.storyimg = seriescover
        } else {
            if (isSubmited) {
                story?.storyimg = ""
            }
        }


        // Converts the spinner's visible name back into a category id; the spinner was filled by
        // showSeriesInfo, which runs on every path that reaches this method.
        val type = findViewById(R.id.spinner) as Spinner
        val typeStr = type.selectedItem.toString()
        story?.fkCategoryId = getCategoryValue(typeStr)

    }

    /**
     * 获取章节信息
     */
    fun getChapterInfo() {
        // Mirrors getSeriesInfo for the chapter, with the same rule for the cover: use the picked
        // image, use an empty string when the chapter is submitted, or else keep the current one.
        val chapternameEdit = findViewById(R.id.chapternameEdit) as EditText
        val chapternameStr = chapternameEdit.text.toString()
        val chapterauthorEdit = findViewById(R.id.chapterauthorEdit) as EditText
        val chapterauthorStr = chapterauthorEdit.text.toString()
        val chapterdescEdit = findViewById(R.id.chapterdescEdit) as EditText
        val chapterdescStr = chapterdescEdit.text.toString()
        chapter?.chaptername = chapternameStr
        chapter?.author = chapterauthorStr
        chapter?.desc = chapterdescStr

        val isSubmited = chapter?.isSubmited as Boolean
        if (!TextUtils.isEmpty(chaptercover)) {
            chapter?.chapterimg = chaptercover
        } else {
            if (isSubmited) {
                chapter?.chapterimg = ""
            }
        }

    }

    /**
     * 显示小说信息
     */
    fun showSeriesInfo() {

        // The signature uses modifytime, so Glide's cached copy of this URL is replaced once the
        // story's modify time changes; coverbig is shown if loading fails.
        Glide.with(HookedApplication.getInstance())
                .load(story?.storyimg)

                .error(R.mipmap.coverbig)
                .centerCrop()
                .signature(StringSignature(story?.modifytime))
                .crossFade()
                .into(findViewById(R.id.seriesimg) as ImageView)

        (findViewById(R.id.storynameEdit) as EditText).setText(story?.storyname)
        (findViewById(R.id.authorEdit) as EditText).setText(story?.author)
        (findViewById(R.id.descEdit) as EditText).setText(story?.desc)
        // Categories come from a JSON array kept in SPUtils under CATEGORY.
        val type = SPUtils.get(SPUtils.CATEGORY, "") as String
        list = JSONArray.parseArray(type, Category::class.java)
        val type_arr = ArrayList<String>()
        var cur = 0

        // The literal-named category is left out, so index counts positions in the filtered list;
        // e.g. if the excluded entry is first and the story's category is the third stored one,
        // cur becomes 1.
        list?.filter { !it.name.equals("首页") }?.forEachIndexed { index, category ->
            type_arr.add(category.name as String)
            if (category.id == story?.fkCategoryId){
                cur = index
            }

        }

        // The adapter holds only names, which is why getCategoryValue later has to map the chosen
        // name back to an id.
        val arr_adapter = ArrayAdapter(this,R.layout.type_item, type_arr)
        (findViewById(R.id.spinner) as Spinner).setAdapter(arr_adapter)
        (findViewById(R.id.spinner) as Spinner).setSelection(cur)

    }

    /**
     * Scans the whole list, so if two categories share a name, the last one's id wins; when
     * nothing matches or list is null, it returns 0.
     */
    fun getCategoryValue(item:String):Int{
        var cur = 0
        list?.forEach { category ->
            if (category.name.equals(item)){
                cur = category.id
            }
        }

        return cur

    }

    /**
     * 显示章节信息
     */
    fun showChapterInfo() {
        // The chapter image block is hidden only in the submitted-series layout from initView, so
        // its visibility tells which layout is active.
        val isVisable = findViewById<View>(R.id.chapterimglayout).visibility == View.VISIBLE
        if (isVisable) {
            Glide.with(HookedApplication.getInstance())
                    .load(chapter?.chapterimg)
                    .crossFade()
                    .error(R.mipmap.coversmall)
                    .signature(StringSignature(chapter?.modifytime))
                    .centerCrop()
                    .into(findViewById(R.id.chapterimg) as ImageView)
        } else {
            // In that layout the series image view is narrowed to half the screen width, e.g. 1080
            // pixels becomes 540, and then shows the chapter cover with the large fallback image.
            val halfScreenWidth = (Const.screenWidth * 0.5).toInt()
            val params = findViewById<View>(R.id.seriesimg).layoutParams
            params.width = halfScreenWidth
            findViewById<View>(R.id.seriesimg).layoutParams = params

            Glide.with(HookedApplication.getInstance())
                    .load(chapter?.chapterimg)
                    .crossFade()
                    .error(R.mipmap.coverbig)
                    .signature(StringSignature(chapter?.modifytime))
                    .centerCrop()
                    .into(findViewById(R.id.seriesimg) as ImageView)
        }
        (findViewById(R.id.chapternameEdit) as EditText).setText(chapter?.chaptername)
        (findViewById(R.id.chapterauthorEdit) as EditText).setText(chapter?.author)
        (findViewById(R.id.chapterdescEdit) as EditText).setText(chapter?.desc)
    }


    /**
     * finish runs first, but the rest of this method still runs in the same call.
     */
    override fun onSubmitSuccess(seriesId: Long, chapterId: Long) {
        finish()
        ToastUtil.toast(getString(R.string.submitsuccess))
        // When sync was chosen, every locally stored chapter of this story is rewritten to use the
        // author field's current text.
        if (syncAuthor) {
            val chapters = DbHelper.queryChaptersById(story?.storyId as Long)
            val author = (findViewById(R.id.authorEdit) as EditText).getText().toString()
            chapters.forEach {
                it.author = author
                DbHelper.updateChapterInfo(it)
            }
        }
        // UpdateSeriesEvent is referenced without a constructor call, so the same instance is
        // reused and its fields are overwritten before each post; WriteStoryEvent is handled the
        // same way.
        val updateSeriesEvent = UpdateSeriesEvent
        updateSeriesEvent.code = UpdateSeriesEvent.UPDATE_SERIES
        updateSeriesEvent.seriesId = seriesId
        EventBus.getDefault().post(updateSeriesEvent)
        EventBus.getDefault().post(WriteStoryEvent.apply {
            code = WriteStoryEvent.FINISH_ACTIVITY
        })
    }

    override fun onUpdateSeries() {
        finish()

    }

    /**
     * Besides closing this screen, this posts FINISH_ACTIVITY; onUpdateSeries does not post it.
     */
    override fun onUpdateChapter() {
        finish()
        EventBus.getDefault().post(WriteStoryEvent.apply {
            code = WriteStoryEvent.FINISH_ACTIVITY
        })
    }

    override fun onChecking(){
        // Shown when the presenter reports that the content cannot be changed yet; the screen
        // stays open.
        ToastUtil.toast(getString(R.string.cannotchange))
    }

    override fun onFailed() {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.addseriescover,
            R.id.addseriestext -> {
                // Series cover buttons pick the chapter cover when the layout shows the chapter
                // cover in the series image view, which happens outside series mode once the
                // series is submitted.
                val isSeriesSubmited = story?.isSubmited as Boolean
                val intent = Intent(this, PhotoSelectActivity::class.java)
                // The picker is asked for a 500 by 660 image.
                intent.putExtra("width", 500)
                intent.putExtra("height", 660)
                if (from == Const.FROM_SERIES) {
                    startActivityForResult(intent, SELECT_SERIES_IMG)
                } else if (isSeriesSubmited) {
                    startActivityForResult(intent, SELECT_CHAPTER_IMG)
                } else {
                    startActivityForResult(intent, SELECT_SERIES_IMG)
                }
            }

            R.id.addchaptercover,
            R.id.addchaptertext -> {
                val intent = Intent(this, PhotoSelectActivity::class.java)
                intent.putExtra("width", 500)
                intent.putExtra("height", 660)
                startActivityForResult(intent, SELECT_CHAPTER_IMG)
            }
            R.id.step1 -> {
                // Replays the bundled guide on request, whatever the first-use flag says.
                showLocalGuideGif()

            }
            R.id.guidegif -> {

            }

            R.id.skip -> {
                // Hides the guide and clears its Glide request, which stops the GIF; guidelayout's
                // visibility is left as it is.
                findViewById<View>(R.id.skip).visibility = View.GONE
                findViewById<View>(R.id.guidegif).visibility = View.GONE
                Glide.clear(findViewById(R.id.guidegif) as ImageView)

            }

        }

    }

    /**
     * Only url2 is used: change picks the remote GIF at url2, and otherwise the bundled one plays.
     */
    override fun onGuidegifChanged(change: Boolean, url1: String, url2: String) {
        if (change) {
            showRemoteGuideGif(url2)
        } else {
            showLocalGuideGif()
        }
    }

    /**
     * A failed check about the remote guide falls back to the bundled GIF.
     */
    override fun onGetgifFailed() {
        showLocalGuideGif()

    }

    fun showRemoteGuideGif(url: String) {
        findViewById<View>(R.id.skip).visibility = View.VISIBLE
        findViewById<View>(R.id.guidegif).visibility = View.VISIBLE
        // The first-use flag is cleared before loading, so a failed load still keeps the guide
        // from showing again on its own.
        SPUtils.put(SPUtils.FIRST_SUBMIT, false)
        Glide.with(HookedApplication.getInstance())
                .load(url)
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(e: Exception, model: String?, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                        // A failed remote load falls back to the bundled GIF; returning false lets
                        // Glide's default error handling go on as well.
                        showLocalGuideGif()
                        return false
                    }

                    override fun onResourceReady(resource: GlideDrawable, model: String?, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        // The cast requires the loaded image to be an animated GIF.
                        val drawable = resource as GifDrawable
                        val decoder = drawable.decoder
                        // hide the guide once every frame has played
                        val duration = (0..drawable.frameCount - 1).map { decoder.getDelay(it).toLong() }.sum()
                        // The timer is moved to the main thread because it changes views.
                        guideSubscription = Observable.timer(duration, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    findViewById<View>(R.id.guidelayout).visibility = View.GONE
                                    findViewById<View>(R.id.guidegif).visibility = View.GONE
                                    findViewById<View>(R.id.skip).visibility = View.GONE
                                }
                        return false
                    }
                })
                .into(GlideDrawableImageViewTarget(findViewById(R.id.guidegif) as ImageView, 1))

    }

    fun showLocalGuideGif() {
        findViewById<View>(R.id.skip).visibility = View.VISIBLE
        findViewById<View>(R.id.guidegif).visibility = View.VISIBLE
        SPUtils.put(SPUtils.FIRST_SUBMIT, false)
        Glide.with(HookedApplication.getInstance())
                .load(R.mipmap.guide2)
                .listener(object : RequestListener<Int, GlideDrawable> {
                    override fun onException(e: Exception, model: Int?, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                        // If the bundled GIF fails too, the whole guide is hidden, as there is
                        // nothing left to fall back to.
                        findViewById<View>(R.id.guidelayout).visibility = View.GONE
                        findViewById<View>(R.id.guidegif).visibility = View.GONE
                        findViewById<View>(R.id.skip).visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(resource: GlideDrawable, model: Int?, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        val drawable = resource as GifDrawable
                        val decoder = drawable.decoder
                        // hide the guide once every frame has played
                        val duration = (0..drawable.frameCount - 1).map { decoder.getDelay(it).toLong() }.sum()
                        guideSubscription = Observable.timer(duration, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    findViewById<View>(R.id.guidelayout).visibility = View.GONE
                                    findViewById<View>(R.id.guidegif).visibility = View.GONE
                                    findViewById<View>(R.id.skip).visibility = View.GONE

                                }
                        return false
                    }
                })
                .into(GlideDrawableImageViewTarget(findViewById(R.id.guidegif) as ImageView, 1))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are used only with RESULT_OK, so a cancelled pick leaves the stored cover paths
        // unchanged.
        if (requestCode == SELECT_SERIES_IMG && resultCode == Activity.RESULT_OK) {
            // No memory or disk cache is used, so an image just picked at a reused path is read
            // again, not served from an older cached copy.
            seriescover = data?.getStringExtra("imgurl")
            Glide.with(HookedApplication.getInstance())
                    .load(seriescover)
                    .error(R.mipmap.defaultimg)
                    .skipMemoryCache(true)
                    //ALL:缓存源资源和转换后的资源 NONE:不作任何磁盘缓存
                    //SOURCE：缓存源资源
                    //RESULT：缓存转换后的资源
                    .diskCacheStrategy(DiskCacheStrategy.NONE)//不作任何磁盘缓存
                    .into(findViewById(R.id.seriesimg) as ImageView)
        } else if (requestCode == SELECT_CHAPTER_IMG && resultCode == Activity.RESULT_OK) {
            chaptercover = data?.getStringExtra("imgurl")
            // The visibility check matches showChapterInfo, so the picked chapter cover lands in
            // whichever view is showing the chapter image.
            val isVisable = findViewById<View>(R.id.chapterimglayout).visibility == View.VISIBLE
            if (isVisable) {
                Glide.with(HookedApplication.getInstance())
                        .load(chaptercover)
                        .error(R.mipmap.coversmall)
                        .skipMemoryCache(true)
                        //ALL:缓存源资源和转换后的资源 NONE:不作任何磁盘缓存
                        //SOURCE：缓存源资源
                        //RESULT：缓存转换后的资源
                        .diskCacheStrategy(DiskCacheStrategy.NONE)//不作任何磁盘缓存
                        .into(findViewById(R.id.chapterimg) as ImageView)

            } else {
                Glide.with(HookedApplication.getInstance())
                        .load(chaptercover)
                        .error(R.mipmap.coverbig)
                        .skipMemoryCache(true)
                        //ALL:缓存源资源和转换后的资源 NONE:不作任何磁盘缓存
                        //SOURCE：缓存源资源
                        //RESULT：缓存转换后的资源
                        .diskCacheStrategy(DiskCacheStrategy.NONE)//不作任何磁盘缓存
                        .into(findViewById(R.id.seriesimg) as ImageView)
            }
        }
    }
}
