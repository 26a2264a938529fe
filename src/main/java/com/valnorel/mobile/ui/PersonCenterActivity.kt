/*
 * Shows the signed-in user's profile screen: nickname, name, avatar, up to two covers of the
 * user's written stories and up to three recently read covers. onCreate reads the "from" extra,
 * registers with EventBus and sizes the cards, then loadData asks the presenter for user info,
 * written stories and the current-read list, but only when the stored login flag is true. The
 * IUserinfoView callbacks fill the views and hide the progress bar. The EventBus subscribers
 * request the same data again when other screens post matching update codes, and registration in
 * initView is paired with unregistration in onDestroy.
 */
package com.valnorel.mobile.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.CurReadStory
import com.valnorel.mobile.beans.ReadEvent
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.beans.UserInfo
import com.valnorel.mobile.beans.UserInfoEvent
import com.valnorel.mobile.beans.WriteStoryEvent
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryHistoryEntity
import com.valnorel.mobile.db.StoryHistoryEntityDao
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.mvpview.IUserinfoView
import com.valnorel.mobile.presenters.UserinfoPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.GlideCircleTransform
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.personcontentview.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class PersonCenterActivity : BaseActivity<IUserinfoView, UserinfoPresenter>(), View.OnClickListener, IUserinfoView {

    /**
     * Assigned in createPresenter; every use goes through ?. so nothing is requested while it is
     * still null.
     */
    var presenter: UserinfoPresenter? = null
    /**
     * Read from stored preferences in loadData only when logged in; otherwise it keeps its default
     * of 0.
     */
    var userId: Long = 0L

    /**
     * page and SIZE are the arguments for every getCurrentReadList call here; page is never
     * changed in this class, so the first page of 50 is always requested.
     */
    var page: Int = 1
    val SIZE: Int = 50

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.personcontentview)
        // Must run before loadData, which reads from to choose the getWriteStoryList argument.
        getIntentParams()
        initView()
        loadData()
    }

    /**
     * Stays -1 when the launching intent has no "from" extra, which selects the false branch in
     * loadData.
     */
    var from = -1

    fun getIntentParams() {
        from = intent.getIntExtra("from", -1)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView; without it the bus would keep delivering
        // events to this destroyed activity and its views.
        EventBus.getDefault().unregister(this)
    }

    fun loadData() {
        // The cast assumes the stored value is a Boolean; with the default false none of the three
        // requests is made.
        val haslogin: Boolean = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        if (haslogin) {
            userId = SPUtils.get(SPUtils.USERID, 0L) as Long
            presenter?.getUserinfo()
            // Only an arrival from the login screen passes true to getWriteStoryList; refreshes
            // from handleWritestoryEvent pass false.
            if (from == Const.FROM_LOGIN) {
                presenter?.getWriteStoryList(true)
            } else {
                presenter?.getWriteStoryList(false)
            }
            presenter?.getCurrentReadList(page, SIZE)
        }
    }

    private fun initView() {
        EventBus.getDefault().register(this)
        val toolbar: Toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Each card is a third of 94% of the screen width wide, with a 3:4 aspect ratio
        val height = (Const.screenWidth * 0.94 / 3 / 3 * 4).toInt()
        // Example: with a screen width of 1080, 1080 * 0.94 / 3 = 338.4 wide, and 338.4 / 3 * 4 =
        // 451.2, so all three cards get a height of 451.
        val param1: ViewGroup.LayoutParams = writestory.layoutParams
        param1.height = height
        writestory.layoutParams = param1
        val param2: ViewGroup.LayoutParams = curreadlayout.layoutParams
        param2.height = height
        curreadlayout.layoutParams = param2
        val param3: ViewGroup.LayoutParams = libimglayout.layoutParams
        param3.height = height
        libimglayout.layoutParams = param3

        // curreadlayout gets its click listener later, in onGetCurReadList, and only when the read
        // list is not empty.
        libimg.setOnClickListener(this)
        leftbtn.setOnClickListener(this)
        writestory.setOnClickListener(this)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.personcenter_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Every item returns true, so the menu event is treated as consumed even when it is not
        // setmenu.
        if (item?.itemId == R.id.setmenu) {
            val intent: Intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
        }
        return true
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.leftbtn) {
            finish()
        } else if (id == R.id.photo) {
            val intent = Intent(this, PhotoSelectActivity::class.java)
            startActivity(intent)
        } else if (id == R.id.libimg) {
            jump2Readpage()
        } else if (id == R.id.curreadlayout) {
            val intent: Intent = Intent(this, CurrentReadListActivity::class.java)
            startActivity(intent)
        } else if (id == R.id.writestory) {
            val intent: Intent = Intent(this, StoryAddActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Rebuilds the last-read story from the locally stored story and chapter ids (each defaulting
     * to 1), preferring fields from the history row and falling back to the stored title, author
     * and cover.
     */
    fun jump2Readpage() {
        val intent = Intent(HookedApplication.getInstance(), ReadStoryActivity::class.java)
        val story = Story()
        val dao: StoryHistoryEntityDao = DbHelper.dao.storyHistoryEntityDao
        val storyId = SPUtils.get(SPUtils.LOCAL_STORYID, 1) as Int
        val chapterId = SPUtils.get(SPUtils.LOCAL_CHAPTERID, 1) as Int
        // Filters on both the story id and the last chapter id, so a stored chapter that differs
        // from the row's lastchapterid yields null and the fallbacks are used.
        val storyHistoryEntity: StoryHistoryEntity? = dao.queryBuilder()
                .where(StoryHistoryEntityDao.Properties.Id.eq(storyId),

                        StoryHistoryEntityDao.Properties.Lastchapterid.eq(chapterId)).unique()
        story.id = storyId
        story.title = storyHistoryEntity?.title ?: SPUtils.get(SPUtils.LOCAL_TITLE, "") as String
        story.author = storyHistoryEntity?.author ?: SPUtils.get(SPUtils.LOCAL_AUTHOR, "") as String
        story.cover = storyHistoryEntity?.cover ?: SPUtils.get(SPUtils.LOCAL_COVER, "") as String
        // Example: with no matching row, lastposition and lastepisode both become 1 and the title
        // comes from LOCAL_TITLE.
        var lastposition = storyHistoryEntity?.lastposition
        var lastepisode = storyHistoryEntity?.lasteposide ?: 1
        if (lastposition == null) {
            lastposition = 1
        }
        // The story id is stored as the last clicked one before the reader is started.
        SPUtils.put(SPUtils.LAST_CLICK_STORY_ID, storyId)
        intent.putExtra("story", story)
        intent.putExtra("lastchapterid", chapterId)
        intent.putExtra("lastposition", lastposition)
        intent.putExtra("curIndex", lastepisode)
        intent.putExtra("laststoryname", story.title)
        intent.putExtra("from", Const.FROM_LIBRARY)
        startActivity(intent)
    }

    /**
     * Keeps the created instance in the presenter field so loadData, the callbacks and the
     * subscribers can reach it.
     */
    override fun createPresenter(): UserinfoPresenter {
        presenter = UserinfoPresenter()
        return presenter as UserinfoPresenter
    }

    override fun showDialog() {
        progressbar.visibility = View.VISIBLE
    }

    @Throws(UnsupportedEncodingException::class)
    override fun onGetuserinfoSuccess(user: Any) {

        // Nickname decoding failures are caught and logged, leaving the field as it was; a name
        // that is not a valid encoding is shown as stored.
        progressbar.visibility = View.GONE
        val userinfo: UserInfo = user as UserInfo
        try {
            if (!TextUtils.isEmpty(userinfo.nickname)) {
                nickname.text = URLDecoder.decode(userinfo.nickname, "UTF-8")
            } else {
                nickname.text = getString(R.string.unsetnickname)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // An empty name falls back to the mobile number; a name that fails decoding with
        // IllegalArgumentException is shown raw.
        if (TextUtils.isEmpty(userinfo.name)) {
            name.text = userinfo.mobile
        } else {
            name.text = try { URLDecoder.decode(userinfo.name, "UTF-8") } catch (e: IllegalArgumentException) { userinfo.name }
        }

        if (!TextUtils.isEmpty(userinfo.photo)) {
            // The stored modify time becomes the Glide cache signature, so a changed value forces
            // the avatar to be fetched again instead of being served from cache.
            val modifytime = SPUtils.get(SPUtils.ICON_MODIFYTIME, "") as String
            Glide.with(HookedApplication.getInstance()).load(Const.IMGURL_SMALL + userinfo.photo)
                    .error(R.mipmap.loginicon2)
                    .transform(GlideCircleTransform(this))
                    .signature(StringSignature(modifytime))
                    .crossFade()
                    .into(photo)
        }

        // The cover is loaded without checking preStoryCover, unlike the photo above.
        Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + userinfo.preStoryCover)
                .crossFade()
                .into(libimg)

        // UserInfoEvent is an object, so this sets its shared code before posting;
        // handleUserInfoEvent here reacts only to UPDATE_USERINFO, so this post does not trigger
        // another fetch from this screen.
        val event: UserInfoEvent = UserInfoEvent
        event.code = UserInfoEvent.UPDATE_PHOTO
        EventBus.getDefault().post(event)
    }

    override fun onGetWriteStoryList(list: List<StoryInfoEntity>) {
        // Example: on a 1080 by 1920 screen, covers are 338 wide (1080 * 0.313 = 338.04) and
        // decoded at 338 by 614 (1920 * 0.32 = 614.4).
        var imgwidth = (Const.screenWidth * 0.313).toInt()
        var imgheight = (Const.screenHeight * 0.32).toInt()
        var params1: ViewGroup.LayoutParams = story1.layoutParams
        var params2: ViewGroup.LayoutParams = story2.layoutParams
        params1.width = imgwidth
        params2.width = imgwidth

        // An empty list hides both covers and the divider; entries beyond the second are never
        // shown.
        if (list.size == 0) {
            story1.visibility = View.GONE
            story2.visibility = View.GONE
            border1.visibility = View.GONE
        } else if (list.size == 1) {
            // Only the width was changed on these params; the height set in the layout stays as it
            // is.
            story1.layoutParams = params1
            story1.visibility = View.VISIBLE
            story2.visibility = View.GONE
            border1.visibility = View.GONE
            Glide.with(HookedApplication.getInstance()).load(list.get(0).storyimg)
                    .error(R.mipmap.coversmall)
                    .override(imgwidth, imgheight)
                    .signature(StringSignature(list.get(0).modifytime))
                    .centerCrop()
                    .into(story1)
        } else if (list.size > 1) {
            story1.layoutParams = params1
            story2.layoutParams = params2
            story1.visibility = View.VISIBLE
            border1.visibility = View.VISIBLE
            story2.visibility = View.VISIBLE
            Glide.with(HookedApplication.getInstance()).load(list.get(0).storyimg)
                    .error(R.mipmap.coversmall)
                    .override(imgwidth, imgheight)
                    .signature(StringSignature(list.get(0).modifytime))
                    .centerCrop()
                    .into(story1)
            Glide.with(HookedApplication.getInstance()).load(list.get(1).storyimg)
                    .error(R.mipmap.coversmall).override(imgwidth, imgheight).signature(StringSignature(list.get(1).modifytime))
                    .centerCrop().into(story2)
        }

    }

    /**
     * The list is cast without checking its element type; an empty list changes none of the images
     * or borders and attaches no click listener.
     */
    override fun onGetCurReadList(list: Any) {

        progressbar.visibility = View.GONE
        var readList: MutableList<CurReadStory> = list as MutableList<CurReadStory>
        if (readList.size == 1) {
            Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + readList.get(0).cover)
                    .error(R.mipmap.defaultimg)
                    .crossFade()
                    .into(img1)
            // Clearing the unused slots removes covers left over from an earlier, longer list.
            Glide.clear(img2)
            Glide.clear(img3)
            border2.visibility = View.GONE
            border3.visibility = View.GONE
        } else if (readList.size == 2) {
            Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + readList.get(0).cover)
                    .error(R.mipmap.defaultimg)
                    .crossFade()
                    .into(img1)
            Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + readList.get(1).cover)
                    .error(R.mipmap.defaultimg)
                    .crossFade()
                    .into(img2)
            border2.visibility = View.VISIBLE
            Glide.clear(img3)
            border3.visibility = View.GONE
        } else if (readList.size > 2) {
            Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + readList.get(0).cover)
                    .error(R.mipmap.defaultimg)
                    .crossFade()
                    .into(img1)
            Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + readList.get(1).cover)
                    .error(R.mipmap.defaultimg)
                    .crossFade()
                    .into(img2)
            Glide.with(HookedApplication.getInstance()).load(Const.IMGBAEURL + readList.get(2).cover)
                    .error(R.mipmap.defaultimg)
                    .crossFade()
                    .into(img3)
            border2.visibility = View.VISIBLE
            border3.visibility = View.VISIBLE
        }

        // Posts UPDATE_CURREAD_DETIAL, which handleReadEvent here does not handle, so the post
        // does not start a new fetch on this screen.
        if (readList.size > 0) {
            curreadlayout.setOnClickListener(this)
            var event: ReadEvent = ReadEvent
            event.code = ReadEvent.UPDATE_CURREAD_DETIAL
            EventBus.getDefault().post(event)
        }

    }

    override fun onLoginOut() {
        val message = getString(R.string.loginout)
        ToastUtil.toast(message)
        // Waits 400 ms after the toast, then opens the login screen and closes this one on the
        // main thread.
        Observable.timer(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val intent = Intent(this, LoginStep1Activity::class.java)
                    startActivity(intent)
                    finish()
                }
    }

    /**
     * Hides the progress bar and shows the no-data message; views already filled keep their
     * content.
     */
    override fun onFailed() {
        progressbar.visibility = View.GONE
        val message = getString(R.string.nodata)
        ToastUtil.toast(message)

    }

    /**
     * Delivered on the main thread, so the presenter request starts from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUserInfoEvent(event: UserInfoEvent) {
        var code: Int = event.code
        if (code == UserInfoEvent.UPDATE_USERINFO) {
            presenter?.getUserinfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleReadEvent(event: ReadEvent) {
        var code: Int = event.code
        if (code == ReadEvent.UPDATE_CURREAD) {
            // Reloads the same first page of 50, using the page and SIZE that loadData uses.
            presenter?.getCurrentReadList(page, SIZE)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleWritestoryEvent(event: WriteStoryEvent) {
        var code: Int = event.code
        if (code == WriteStoryEvent.UPDATE) {
            // Always passes false, the value loadData uses when the screen was not opened from
            // login.
            presenter?.getWriteStoryList(false)
        }
    }

}
