/*
 * Shows a story's introduction page, with a full-screen cover, title, author, read count and
 * description, and links to the chapter list and the reader. Intent extras give the story, its
 * origin and the chapter position. When the page comes from the category list, the cover animates
 * in from the tapped thumbnail's bounds and back out on close. onResume asks the presenter for
 * chapter details until onLoaddataComplete sets hasLoad; that callback picks the chapter to open
 * and fills the views. Taps and vertical swipes lead either to jump2ReadPage or to a close path,
 * and finish picks the exit animation from the exitFromtop and exitFrombottom flags.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Chapter
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryHistoryEntityDao
import com.valnorel.mobile.mvpview.IChapterDetialView
import com.valnorel.mobile.presenters.ChapterPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.views.SmoothImageView

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.stroyintroduceview.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class StoryIntroduceActivity : BaseActivity<IChapterDetialView, ChapterPresenter>(), IChapterDetialView, View.OnClickListener, View.OnTouchListener {
    /**
     * Episode number shown in the title and chapter counter; 0 means none came in the intent,
     * which lets onLoaddataComplete choose one.
     */
    var curIndex = 0
    var story: Story? = null
    /**
     * Origin code from the intent; only Const.FROM_CATEGORY enables the cover transform and the
     * slide-out exit animations.
     */
    var from: Int = 0
    /**
     * Chapter id handed to the reader or timer page; onLoaddataComplete replaces it when curIndex
     * is 0.
     */
    var chapterId = 1
    /**
     * Thumbnail bounds the cover transforms from, passed to storyimg.setOriginalInfo.
     */
    var mLocationX: Int = 0
    var mLocationY: Int = 0
    var mWidth: Int = 0
    var mHeight: Int = 0
    /**
     * Set when the chapter list arrives so onResume stops requesting it.
     */
    var hasLoad: Boolean = false
    /**
     * The same object createPresenter returns, kept so onResume can call it.
     */
    var presenter: ChapterPresenter? = null
    var anim: Animation? = null
    /**
     * Screen-sized cover drawn in showBgImage and recycled in onDestroy.
     */
    var bmp: Bitmap? = null
    var list: List<Chapter>? = null
    /**
     * Both start true; each close path sets them before finishing, and finish applies the exit
     * animation for each flag still set.
     */
    var exitFromtop = true
    var exitFrombottom = true
    /**
     * Vertical touch positions of the current gesture, compared on ACTION_UP.
     */
    var y_start: Float = 0f
    var y_end: Float = 0f
    /**
     * Set by onNewIntent when a chapter was picked elsewhere; jump2ReadPage then opens that
     * chapter instead of one from saved history.
     */
    var isChange: Boolean = false
    /**
     * Last chapter in the loaded list whose recommend is 1, or null.
     */
    var recChapter: Chapter? = null

    val dao: StoryHistoryEntityDao = DbHelper.dao.storyHistoryEntityDao

    /**
     * Size of the loaded list, the denominator of the chapter counter.
     */
    var totalCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stroyintroduceview)
        // getIntentParams must run after setContentView, since it drives storyimg, and before
        // initView, which reads story and from.
        getIntentParams()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // The request repeats on every resume until a list has arrived.
        if (!hasLoad) {
            presenter?.getChapterDetials(story?.id?:0)
        }
        if (isFinishing) {
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (anim != null) {
            anim?.cancel()
            anim = null
        }
        if (bmp != null) {
            bmp?.recycle()
            bmp = null
        }
    }

    /**
     * Leaves only the cover visible while it transforms out or the page closes.
     */
    fun hideViews() {
        backimg.visibility = View.GONE
        storydesc.visibility = View.GONE
        startimg.visibility = View.GONE
    }

    override fun onBackPressed() {
        // If the enter transform is still running, close is deferred 500 ms so the reverse
        // transform does not start mid-animation.
        if (from == Const.FROM_CATEGORY) {
            if (!storyimg.isAnimating) {
                close()
            } else {
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            close()
                        }
            }
        } else {
            finish()
        }
    }


    fun close() {
        hideViews()
        // The listener is registered before transformOut starts, so the completion callback is not
        // missed. The page finishes only when it reports STATE_TRANSFORM_OUT.
        storyimg.setOnTransformListener(object : SmoothImageView.TransformListener {
            override fun onTransformComplete(mode: Int) {
                if (mode == SmoothImageView.STATE_TRANSFORM_OUT) {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
        })
        storyimg.transformOut()

    }

    /**
     * Handles a chapter pick for this existing instance; setIntent keeps getIntent current. A
     * missing chapter id keeps the current one, while a missing index becomes 0. For example,
     * index 3 of 12 chapters shows 3/12 in the counter.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        curIndex = intent?.getIntExtra("curIndex", 0) ?: 0
        chapterId = intent?.getIntExtra("curChapterId", chapterId) ?: chapterId
        storyname.text = "${story?.title}" + "-第" + curIndex + "章"
        otherparts.text = "章节目录:" + "$curIndex/" + totalCount
        isChange = true
    }

    /**
     * Missing extras default to 0; the enter transform starts here, before the views are filled.
     */
    fun getIntentParams() {
        story = intent.getParcelableExtra("story")
        from = intent.getIntExtra("from", 0)
        curIndex = intent?.getIntExtra("curIndex", 0) ?: 0
        chapterId = intent?.getIntExtra("curChapterId", 0) ?: 0
        mLocationX = intent.getIntExtra("locationX", 0)
        mLocationY = intent.getIntExtra("locationY", 0)
        mWidth = intent.getIntExtra("width", 0)
        mHeight = intent.getIntExtra("height", 0)
        if (from == Const.FROM_CATEGORY) {
            storyimg.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY)
            storyimg.transformIn()
        }

    }

    private fun initView() {
        backimg.setOnClickListener(this)
        otherparts.setOnClickListener(this)
        startimg.setOnClickListener(this)
        container.setOnTouchListener(this)
        storyname.setOnClickListener(this)
        author.setOnClickListener(this)
        count.setOnClickListener(this)
        description.setOnClickListener(this)
        // The title is rewritten with the episode suffix once chapters load.
        storyname.text = story?.title
        author.text = story?.author
        init()
    }

    /**
     * From the category list the overlay views fade in with one shared animation; otherwise they
     * appear at once over a black background with a FIT_XY cover.
     */
    fun init() {
        if (from == Const.FROM_CATEGORY) {
            anim = AnimationUtils.loadAnimation(HookedApplication.instance, R.anim.fade_in)
            backimg.visibility = View.VISIBLE
            storydesc.visibility = View.VISIBLE
            startimg.visibility = View.VISIBLE
            backimg.startAnimation(anim)
            storydesc.startAnimation(anim)
            startimg.startAnimation(anim)
            showBgImage()
        } else {
            container.setBackgroundColor(Color.BLACK)
            backimg.visibility = View.VISIBLE
            storydesc.visibility = View.VISIBLE
            startimg.visibility = View.VISIBLE
            storyimg.scaleType = ImageView.ScaleType.FIT_XY
            showBgImage()
        }
    }

    /**
     * The first block given to doAsync is anko's exception handler, so a failed load leaves a
     * black background. Glide's get blocks, which is why the drawing runs off the main thread. For
     * a 1080x1920 screen and a 540x800 cover, ratioX is 2.0 and ratioY is 1920*0.89/800 = 2.136,
     * so both axes scale by 2.136; the 1153x1709 result is drawn from the top-left corner and its
     * right edge is clipped.
     */
    fun showBgImage() {
        doAsync({ runOnUiThread { container.setBackgroundColor(Color.BLACK) } }) {
            val bitmap = Glide.with(HookedApplication.instance)
                    .load(Const.IMGBAEURL + story?.cover)
                    .asBitmap()
                    .into(Const.screenWidth, Const.screenHeight)
                    .get()
            val drawn = Bitmap.createBitmap(Const.screenWidth, Const.screenHeight, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.isAntiAlias = true
            val canvas = Canvas(drawn)
            // scale the cover by the larger of the width and height ratios
            var ratioX = Const.screenWidth.toFloat() / bitmap.width
            val ratioY = (Const.screenHeight * 0.89 / bitmap.height).toFloat()
            if (ratioX <= ratioY) {
                ratioX = ratioY
            }
            val matrix = Matrix()
            matrix.setScale(ratioX, ratioX)
            canvas.drawBitmap(bitmap, matrix, paint)
            // bmp is set only on the main thread, so onDestroy never recycles it mid-draw.
            uiThread {
                bmp = drawn
                storyimg.setImageBitmap(bmp)
                if (bitmap == null) {
                    container.setBackgroundColor(Color.BLACK)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backimg -> {
                // With both flags cleared, finish adds no slide animation.
                exitFromtop = false
                exitFrombottom = false
                finish()
            }

            R.id.otherparts -> {
                val intent = Intent(this, ChaptersDetialActivity::class.java)
                intent.putExtra("storyname", story?.title)
                // The chapter list goes as a fastjson string under "json", and is omitted if
                // chapters have not loaded.
                list?.let {
                    val json = JSONArray.toJSON(it).toString()
                    intent.putExtra("json", json)
                }
                startActivity(intent)
            }
            R.id.startimg,
            R.id.storyname,
            R.id.author,
            R.id.description,
            R.id.count -> jump2ReadPage()
        }
    }

    /**
     * A positive TimerActivity.lefttime sends the user to TimerActivity with chapterId. Otherwise
     * the reader opens: logged-in users start at chapterId and curIndex, while others get the
     * matching reading-history row for this story and chapter. Each reader launch finishes this
     * page after 400 ms, letting the slide animation play over it.
     */
    fun jump2ReadPage() {
        // SPUtils.get returns a general value, cast here to Boolean.
        val haslogin: Boolean = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        val lefttime = TimerActivity.lefttime
        // Stored only when the reader opens; 0 is stored when no story was passed.
        if (lefttime <= 0) SPUtils.put(SPUtils.LAST_CLICK_STORY_ID, story?.id?:0)
        if (lefttime > 0) {
            val intent = Intent(this, TimerActivity::class.java)
            intent.putExtra("share_chapterId", chapterId)
            intent.putExtra("lefttime", lefttime)
            startActivity(intent)
        } else if (!isChange) {
            if (haslogin) {
                val intent = Intent(this, ReadStoryActivity::class.java)
                intent.putExtra("storyId", story?.id)
                intent.putExtra("story", story)
                intent.putExtra("lastchapterid", chapterId)
                intent.putExtra("curIndex", curIndex)
                startActivity(intent)
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top)
                Observable.timer(400, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    finish()
                }
            } else {
                // With no saved history row, the reader starts at this chapter, position 1.
                val storyHistoryEntity = dao.queryBuilder()
                        .where(StoryHistoryEntityDao.Properties.Id.eq(story?.id?:0), StoryHistoryEntityDao.Properties.Lastchapterid.eq(chapterId))
                        .unique()
                // A saved row supplies the chapter and episode; without one, the current chapterId
                // and curIndex are used.
                val lastchapterid = storyHistoryEntity?.lastchapterid?:chapterId

                val lastposition = storyHistoryEntity?.lastposition?:1

                val lasteposide = storyHistoryEntity?.lasteposide?:curIndex
                val intent = Intent(this, ReadStoryActivity::class.java)
                intent.putExtra("storyId", story?.id)
                intent.putExtra("story", story)
                // Sent as an Int extra, as the other branches do.
                intent.putExtra("lastchapterid", lastchapterid.toInt())
                intent.putExtra("lastposition", lastposition)
                intent.putExtra("curIndex", lasteposide)
                startActivity(intent)
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top)
                Observable.timer(400, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    finish()
                }

            }
        } else {
            if (haslogin) {
                val intent = Intent(this, ReadStoryActivity::class.java)
                intent.putExtra("storyId", story?.id)
                intent.putExtra("story", story)
                intent.putExtra("lastchapterid", chapterId)
                intent.putExtra("curIndex",curIndex)
                startActivity(intent)
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top)
                Observable.timer(400, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    finish()
                }
            } else {
                val storyHistoryEntity = dao.queryBuilder()
                        .where(StoryHistoryEntityDao.Properties.Id.eq(story?.id?:0), StoryHistoryEntityDao.Properties.Lastchapterid.eq(chapterId))
                        .build().unique()
                // The picked chapter and episode are kept; only the in-chapter position comes from
                // history.
                val lastchapterid = chapterId
                val lastposition = storyHistoryEntity?.lastposition?:1
                val lasteposide = curIndex
                val intent = Intent(this, ReadStoryActivity::class.java)
                intent.putExtra("storyId", story?.id)
                intent.putExtra("story", story)
                intent.putExtra("lastchapterid", lastchapterid)
                intent.putExtra("lastposition", lastposition)
                intent.putExtra("curIndex", lasteposide)
                startActivity(intent)
                // Cleared so a later tap follows the history-based path again.
                isChange = false
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top)
                Observable.timer(400, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    finish()
                }
            }
        }
    }

    /**
     * Exit slides apply only to the category origin; a later overridePendingTransition call, as in
     * close, replaces them.
     */
    override fun finish() {
        super.finish()
        if (from == Const.FROM_CATEGORY) {
            if (exitFromtop) {
                overridePendingTransition(R.anim.anim_no, R.anim.out_from_top)
            }
            if (exitFrombottom) {
                overridePendingTransition(R.anim.anim_no, R.anim.out_from_bottom)
            }
        }
    }

    /**
     * Returning true consumes ACTION_DOWN, so the container keeps receiving the move and up events
     * of the gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // swipe up opens the reader, swipe down or tap closes the page
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                y_start = event?.y as Float
                y_end = y_start
            }
            MotionEvent.ACTION_MOVE -> y_end = event?.y as Float
            MotionEvent.ACTION_UP -> {
                // y_end starts at the press and is updated on ACTION_MOVE, so the gesture is judged
                // by the last move position, and a press with no move is a tap. For example, a
                // start of 400 and an end of 320 gives -80, which is below -50 and opens the
                // reader. A drift within 50 pixels either way counts as a tap.
                if (y_end - y_start < -50) {
                    jump2ReadPage()
                } else if (y_end - y_start > 50) {
                    // Swipe down: only the bottom exit slide is kept.
                    exitFromtop = false
                    exitFrombottom = true
                    hideViews()
                    finish()
                } else {
                    // Tap: no slide animation; from the category list the cover transforms back to
                    // the thumbnail before finishing, as in close.
                    exitFromtop = false
                    exitFrombottom = false
                    if (from == Const.FROM_CATEGORY) {
                        hideViews()
                        storyimg.setOnTransformListener(object : SmoothImageView.TransformListener {
                            override fun onTransformComplete(mode: Int) {
                                if (mode == SmoothImageView.STATE_TRANSFORM_OUT) {
                                    finish()
                                    overridePendingTransition(0, 0)
                                }
                            }
                        })
                        storyimg.transformOut()
                    } else {
                        finish()
                    }
                }
            }
        }
        return true
    }

    /**
     * Stores the presenter in the field as well as returning it.
     */
    override fun createPresenter(): ChapterPresenter {
        presenter = ChapterPresenter()
        return presenter as ChapterPresenter
    }

    /**
     * On an empty list only the list, hasLoad and totalCount change, and the views keep their
     * defaults. For example, with 12 chapters, a recommended chapter at episode 5 with id 88 and
     * 300 reads, and curIndex 0, the result is chapterId 88, curIndex 5, the counter 5/12 and a
     * count of 300.
     */
    override fun onLoaddataComplete(list: List<Chapter>) {
        this.list = list
        hasLoad = true
        totalCount = list.size
        if (totalCount > 0) {
            list.forEach {
                if (it.recommend == 1) {
                    recChapter = it
                }
            }
            var count = 0
            if (recChapter != null && curIndex == 0) {
                count = recChapter?.readCount?:0
                chapterId = recChapter?.id?:0
                curIndex = recChapter?.episode?:0
            } else {
                // The recommended chapter, else the first, is used only when no curIndex came in
                // the intent. Otherwise the intent's chapterId and curIndex are kept,
                // count stays 0, and the read count view is hidden.
                if (curIndex == 0) {
                    // With no recommended chapter, the first chapter is used as episode 1.
                    count = list.get(0).readCount
                    chapterId = list.get(0).id
                    curIndex = 1
                }
            }
            storyname.text = "${story?.title}" + "-第" + curIndex + "章"
            // With a single chapter the directory link is hidden.
            if (totalCount <= 1) {
                otherparts.visibility = View.GONE
            } else {
                otherparts.text = "章节目录:" + "$curIndex/" + totalCount
            }

            if (count > 0) {
                this.count.text = count.toString()
            } else {
                this.count.visibility = View.GONE
            }
            // The description comes from the first chapter, whichever chapter was chosen.
            if (!TextUtils.isEmpty(list.get(0).introduction)) {
                description.text = list.get(0).introduction
            } else {
                description.visibility = View.GONE
            }
        }
    }

}
