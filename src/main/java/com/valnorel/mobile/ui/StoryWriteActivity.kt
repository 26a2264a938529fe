/*
 * An Android screen for writing one chapter of a story as an ordered list of lines, each spoken by
 * a role picked from a horizontal role strip. The story and chapter arrive as intent extras. The
 * chapter's JSON content and roles fill datalist and roleslist, which back the ContentAdapter and
 * RoleAdapter. selectIndex and curHolder track the row being edited, and the last adapter position
 * is the input row for a new line; role taps, deletes, key presses and new rows all act through
 * these two fields. saveStoryLocal turns both lists back into JSON on the chapter and stores it
 * through DbHelper: on pause, unless preview or submit has started, and before submitting. The
 * presenter can replace the content with a server copy through onSyncContent, and it decides which
 * first-run guide gif is shown.
 */
package com.valnorel.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View

import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.ContentAdapter
import com.valnorel.mobile.adapters.RoleAdapter
import com.valnorel.mobile.beans.RoleBean
import com.valnorel.mobile.beans.StoryBean
import com.valnorel.mobile.beans.WriteStoryEvent
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.mvpview.IStoryWriteView
import com.valnorel.mobile.presenters.StoryWritePresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.GlideCircleTransform
import com.valnorel.mobile.util.MyItemTouchHelperCallback
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.StartDragListener
import com.valnorel.mobile.util.ToastUtil
import com.valnorel.mobile.views.MyDialog
import com.valnorel.mobile.views.MyDividerItemDecoration

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.storywriteview.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Handles the clicks of every button itself and starts drags on the content list's ItemTouchHelper
 * through StartDragListener.
 */
class StoryWriteActivity : BaseActivity<IStoryWriteView, StoryWritePresenter>(), IStoryWriteView, StartDragListener, View.OnClickListener {

    /**
     * Set inside createPresenter so this class can call the concrete presenter type directly.
     */
    var presenter: StoryWritePresenter? = null
    var contentadapter: ContentAdapter? = null
    var roleadapter: RoleAdapter? = null
    /**
     * Filled once in initRoles from the chapter's roles JSON and handed to RoleAdapter; later code
     * reads roles through roleadapter?.list.
     */
    val roleslist: MutableList<RoleBean> = mutableListOf()
    var screenHeight: Int = 0
    /**
     * One third of the screen height, e.g. 1920 px gives 640.
     */
    var keyHeight: Int = 0
    /**
     * Request code for the photo picker, checked again in onActivityResult.
     */
    var SELECT_ICON = 100
    /**
     * This flag and isSubmit stop onPause from saving while the preview or submit screen opens;
     * onResume clears both.
     */
    var isPreview = false
    var isSubmit = false
    var dialog: MyDialog? = null
    var dialog2: MyDialog? = null
    var icon: String? = null
    var story: StoryInfoEntity? = null
    var chapter: ChapterInfoEntity? = null
    /**
     * Position of the row being edited; a value of datalist.size points at the trailing input row.
     */
    var selectIndex: Int = 0
    var curHolder: ContentAdapter.ViewHolder? = null
    var datalist: MutableList<StoryBean> = mutableListOf()
    var itemTouchHelper: ItemTouchHelper? = null
    var activity: Activity? = null
    /**
     * isChanged and imgurl come from onGuidegifChanged; questionicon1 uses them to choose the
     * remote or bundled gif.
     */
    var isChanged = false
    var imgurl = ""
    var roles: String? = null
    /**
     * Built when the activity is constructed, with the activity as context; initStoryContent sets
     * it to stack from the end.
     */
    val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    /**
     * JSON snapshot of the content as it was loaded; saveStoryLocal compares against it to decide
     * whether the chapter becomes WRITING.
     */
    var oldcontent = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.storywriteview)
        // Must run before initView, because initRoles and initStoryContent read the roles and
        // datalist it fills.
        getIntentParams()
        initView()
    }

    override fun onResume() {
        super.onResume()
        isPreview = false
        isSubmit = false
    }

    override fun onPause() {
        super.onPause()
        // The submit path has already saved by this point, and preview passes its content in the
        // intent, so only a plain leave saves here.
        if (!isPreview && !isSubmit) saveStoryLocal()
        KeyboardUtil.closeKeybord(roleEdit)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this)
    }

    override fun createPresenter(): StoryWritePresenter {
        return StoryWritePresenter().apply {
            presenter = this
        }
    }

    private fun getIntentParams() {
        // Later code dereferences chapter with !!, so this extra must be present.
        story = intent.getParcelableExtra("story")
        chapter = intent.getParcelableExtra("chapter")
        if (chapter != null) {
            roles = chapter?.roles
            if (!TextUtils.isEmpty(chapter?.content)) {
                // The content is a JSON array of StoryBean; each element becomes one line in the
                // list.
                oldcontent = chapter?.content as String
                val list = JSONArray.parseArray(chapter?.content, StoryBean::class.java)
                datalist.addAll(list)
            }
        }
    }

    fun initView() {
        // Needed for handleEvent to receive WriteStoryEvent.
        EventBus.getDefault().register(this)
        activity = this
        screenHeight = windowManager.defaultDisplay.height
        keyHeight = screenHeight / 3
        roleEdit.setOnClickListener(this)
        photo.setOnClickListener(this)
        back.setOnClickListener(this)
        preview.setOnClickListener(this)
        next.setOnClickListener(this)
        addbtn.setOnClickListener(this)
        addrow.setOnClickListener(this)
        delete.setOnClickListener(this)
        mask.setOnClickListener(this)
        arrow.setOnClickListener(this)
        nextbtn.setOnClickListener(this)
        guidegif.setOnClickListener(this)
        guidelayout.setOnClickListener(this)
        skip.setOnClickListener(this)
        questionicon1.setOnClickListener(this)
        questionicon2.setOnClickListener(this)
        // Publish confirmation; its right button saves locally and then asks the presenter to
        // upload the chapter content.
        dialog2 = MyDialog(this, R.style.DialogStyle)
                .setMessage("亲,确定要发布吗?")
                .setOnBtnClickListener(object : MyDialog.OnBtnClickListener {
                    override fun onLeftClick() {

                    }

                    override fun onRightClick() {
                        saveStoryLocal()
                        presenter?.updateContent(chapter!!)
                    }
                })
        initRoles()
        initStoryContent()
        showGuideGif()
    }

    fun showGuideGif() {
        // The first-run flag defaults to true. The presenter answers through onGuidegifChanged or
        // onGetgifFailed, and each gif show path writes false back.
        var firstwrite = SPUtils.get(SPUtils.FIRST_WRITE, true) as Boolean
        if (firstwrite) {
            presenter?.checkGuidegif()
        }
    }


    fun initRoles() {
        if (!TextUtils.isEmpty(roles)) {
            var list = JSONArray.parseArray(roles, RoleBean::class.java)
            roleslist.addAll(list)
        }
        roleadapter = RoleAdapter(roleslist)
        // One row laid out horizontally, so roles scroll sideways.
        rolelistview.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        rolelistview.adapter = roleadapter
        roleadapter?.setOnItemClickListener(object : RoleAdapter.OnItemClickListener {
            // Opens the add-role row with the mask behind it and focuses the name field.
            override fun onAddrole() {
                if (addrolerow.visibility == View.GONE) {
                    mask.visibility = View.VISIBLE
                    addrolerow.visibility = View.VISIBLE
                }
                roleEdit.requestFocus()
                KeyboardUtil.openKeybord(roleEdit)
            }

            override fun onItemClick(position: Int, item: String) {
                var itemCount = contentadapter?.itemCount ?: 0
                // When a real line is selected, its speaker view and bean get the new actor,
                // index, icon and category; index falls back to 1 when no role matches. When the
                // input row is selected, only the speaker text is set, and the bean is built when
                // that row is appended.
                if (selectIndex < itemCount - 1) {
                    curHolder?.speaker?.setText(item)
                    var bean = getRoleEntity(item)
                    var elementCategory = getElementCategory(item)
                    contentadapter?.list?.get(selectIndex)?.actor = item
                    contentadapter?.list?.get(selectIndex)?.index = bean?.index ?: 1
                    contentadapter?.list?.get(selectIndex)?.icon = bean?.img
                    contentadapter?.list?.get(selectIndex)?.elementCategory = elementCategory
                } else {
                    curHolder = contentadapter?.lastViewHolder
                    curHolder?.speaker?.setText(item)
                }
            }
        })
        // The arrow shows only with four or more roles; a null adapter counts as 3, so it stays
        // hidden.
        if ((roleadapter?.itemCount ?: 3) >= 4) {
            arrow.visibility = View.VISIBLE
        } else {
            arrow.visibility = View.GONE
        }
    }


    fun initStoryContent() {
        contentadapter = ContentAdapter(datalist)
        contentadapter?.setOnItemClickListener(object : ContentAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: StoryBean?, holder: ContentAdapter.ViewHolder) {
                // Tapping a line makes it the current row for role taps and delete.
                curHolder = holder
                selectIndex = position
                contentadapter?.selectIndex = selectIndex
                KeyboardUtil.openKeybord(holder.content)
            }


            override fun onAddRow() {
                addNewRow()
            }

            override fun afterTextChanged(position: Int, s: Editable?) {
                val contents = s.toString()
                // Positions past the list, such as the input row, have no bean to update.
                if (position < contentadapter?.list?.size ?: 0) {
                    contentadapter?.list?.get(position)?.content = contents
                }

            }

        })
        // Stacking from the end and scrolling to position size makes the list open at the bottom,
        // with the input row in view.
        layoutManager.setStackFromEnd(true)
        var position = contentadapter?.list?.size ?: 0
        layoutManager.scrollToPositionWithOffset(position, 0)
        contentlist.layoutManager = layoutManager
        contentlist.addItemDecoration(MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 20))
        val callback = MyItemTouchHelperCallback(contentadapter!!)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(contentlist)
        contentlist.adapter = contentadapter
        // Starts with the input row selected.
        selectIndex = datalist.size
        contentadapter?.selectIndex = selectIndex
        // Fetches the server copy only for a submitted chapter whose local list is empty and whose
        // state is not WRITING; the result arrives in onSyncContent.
        if (chapter?.isSubmited!! && (contentadapter?.list?.size ?: 0 == 0) && (chapter?.state != Const.WRITING)) {
            presenter?.syncStoryContent(chapter!!)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.photo -> {
                val phontintent = Intent(this, PhotoSelectActivity::class.java)
                // The picker is asked for a 200 by 200 image.
                phontintent.putExtra("width", 200)
                phontintent.putExtra("height", 200)
                startActivityForResult(phontintent, SELECT_ICON)
            }
            R.id.arrow -> {
                // Scrolls the role strip 200 pixels to the right per tap.
                rolelistview.smoothScrollBy(200, 0)
            }
            R.id.back -> {
                KeyboardUtil.closeKeybord(roleEdit)
                // Finishing runs on a 50 ms timer, so the keyboard hide call gets that long before
                // the screen closes.
                Observable.timer(50, TimeUnit.MILLISECONDS).observeOn(
                        AndroidSchedulers.mainThread()
                ).subscribe {
                    this.finish()
                }
            }
            R.id.preview -> {
                // Set before leaving so onPause skips its save. The pending input text is appended
                // so the preview includes it, and the content is passed as a JSON string without
                // being stored.
                isPreview = true
                appendPendingLine()
                var jstring = JSONArray.toJSON(contentadapter?.list).toString()
                var intent = Intent(this, StoryPreviewActivity::class.java)
                intent.putExtra("chapter", chapter)
                intent.putExtra("content", jstring)
                startActivity(intent)
            }
            R.id.next -> {
                // Saves directly here, since the flag makes onPause skip its save.
                isSubmit = true
                saveStoryLocal()
                val isSubmited = story?.isSubmited!!
                val isComplete = isInfoComplete(story!!, chapter!!)
                // The confirm dialog appears only when the story was already submitted, all six
                // info fields are filled and the chapter is not UNPASS; any other case opens the
                // submit screen.
                if (isSubmited && isComplete && chapter?.state != Const.UNPASS) {
                    dialog2?.show()
                } else {
                    val nextintent = Intent(this, StorySubmitActivity::class.java)
                    nextintent.putExtra("from", Const.FROM_SUBMIT)
                    nextintent.putExtra("story", story)
                    nextintent.putExtra("chapter", chapter)
                    startActivity(nextintent)
                }
            }
            R.id.mask -> {
                // The mask cancels role entry: it clears the name, drops the picked icon and
                // resets the photo to its placeholder.
                roleEdit.setText("")
                mask.visibility = View.GONE
                addrolerow.visibility = View.GONE
                curHolder?.content?.requestFocus()
                icon = null
                Glide.clear(photo)
                Glide.with(HookedApplication.getInstance()).load(R.mipmap.photoicon).into(photo)
            }

            R.id.addbtn -> {
                val rolename = roleEdit.text.toString()
                var size = roleadapter?.list?.size ?: 0
                // Names must be unique, by exact match. A new role's index is the current count
                // plus one, e.g. three roles gives index 4.
                if (!roleIsExist(rolename)) {
                    val rolebean = RoleBean()
                    rolebean.name = rolename
                    rolebean.img = icon
                    rolebean.index = size + 1
                    roleadapter?.list?.add(rolebean)
                    roleadapter?.notifyDataSetChanged()
                    rolelistview.smoothScrollToPosition(0)
                    roleEdit.setText("")
                    mask.visibility = View.GONE
                    addrolerow.visibility = View.GONE
                    curHolder?.content?.requestFocus()
                    // This branch only shows the arrow; it never hides it.
                    if ((roleadapter?.itemCount ?: 3) >= 4) {
                        arrow.visibility = View.VISIBLE
                    }
                    Glide.clear(photo)
                    Glide.with(HookedApplication.getInstance()).load(R.mipmap.photoicon).into(photo)
                    icon = null
                } else {
                    ToastUtil.toast(getString(R.string.rolenameexist))
                }
            }

            R.id.addrow, R.id.nextbtn -> {
                // When the selection is not on the last position, the first press jumps to the
                // input row; a press while already there appends the line.
                val size = contentadapter?.itemCount ?: 0
                selectIndex = contentadapter?.selectIndex ?: 0
                if (selectIndex != (size - 1)) {
                    contentadapter?.scroll2LastItem()
                    smoothMoveToPosition(contentlist, size)
                } else {
                    addNewRow()
                }
            }

            R.id.delete -> {
                // Delete needs text in the current row; an empty row only shows a toast.
                val content = curHolder?.content?.text?.toString()
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.toast(getString(R.string.selectdelcontent))
                } else {
                    // Built once and reused for later deletes.
                    if (dialog == null) {
                        dialog = MyDialog(this, R.style.DialogStyle)
                                .setMessage(getString(R.string.confirmtodelete))
                                .setOnBtnClickListener(object : MyDialog.OnBtnClickListener {
                                    override fun onLeftClick() {

                                    }

                                    override fun onRightClick() {
                                        // Any text in the input row is first kept as a new line,
                                        // built the same way as in appendPendingLine, and only
                                        // then does delete() remove or clear the selected row.
                                        val holder = contentadapter?.lastViewHolder
                                        if (!TextUtils.isEmpty(holder?.content?.text.toString())) {
                                            val actor = holder?.speaker?.text.toString()
                                            val content = holder?.content?.text.toString()
                                            val type = getElementCategory(actor)
                                            var bean = getRoleEntity(actor)
                                            val count = contentadapter?.list?.size ?: 0
                                            if (!TextUtils.isEmpty(content)) {
                                                var storyBean = StoryBean().apply {
                                                    this.actor = actor
                                                    this.content = content
                                                    this.elementCategory = type
                                                    this.index = bean?.index ?: 1
                                                    this.icon = bean?.img
                                                    this.lineNum = count + 1
                                                }
                                                contentadapter?.list?.add(storyBean)
                                            }
                                        }
                                        delete()
                                    }
                                })
                    }
                    dialog?.show()
                }
            }

            R.id.questionicon1 -> {
                guidelayout.visibility = View.GONE
                if (isChanged) {
                    showRemoteGuideGif(imgurl, "")
                } else {
                    showLocalGuideGif()
                }
            }
            R.id.questionicon2 -> {
                showLocalGuideGif()
            }
            R.id.skip -> {
                guidegif.visibility = View.GONE
                skip.visibility = View.GONE
                Glide.clear(guidegif)
            }
        }
    }

    /**
     * Complete means the story image, name and author and the chapter image, name and author are
     * all non-empty.
     */
    fun isInfoComplete(story: StoryInfoEntity, chapter: ChapterInfoEntity): Boolean {
        var isComplete = true
        if (TextUtils.isEmpty(story.storyimg) || TextUtils.isEmpty(story.storyname) || TextUtils.isEmpty(story.author) ||
                TextUtils.isEmpty(chapter.chapterimg) || TextUtils.isEmpty(chapter.chaptername) || TextUtils.isEmpty(chapter.author)) {
            isComplete = false
        }
        return isComplete
    }

    /**
     * Scans every role, so with duplicate names the last match wins; returns null when no name
     * equals actor.
     */
    fun getRoleEntity(actor: String): RoleBean? {
        var roleEntity: RoleBean? = null
        roleadapter?.list?.forEach({ rolebean ->
            if (rolebean.name?.equals(actor) as Boolean) {
                roleEntity = rolebean
            }
        })
        return roleEntity

    }

    /**
     * True when any role's name equals rolename exactly, case included.
     */
    fun roleIsExist(rolename: String): Boolean {
        var isExist: Boolean = false
        roleadapter?.list?.forEach { it ->
            if (it.name?.equals(rolename) as Boolean) {
                isExist = true
            }
        }
        return isExist
    }

    fun addNewRow() {
        // An empty input row adds nothing and leaves the selection where it is. lineNum is
        // 1-based, e.g. with 5 lines the new one gets 6.
        val lastholder = contentadapter?.holder
        val actor = lastholder?.speaker?.text.toString()
        val content = lastholder?.content?.text.toString()
        val type = getElementCategory(actor)
        var bean = getRoleEntity(actor)
        val count = contentadapter?.list?.size ?: 0
        if (!TextUtils.isEmpty(content)) {
            var storyBean = StoryBean().apply {
                this.actor = actor
                this.content = content
                this.elementCategory = type
                this.index = bean?.index ?: 1
                this.icon = bean?.img
                this.lineNum = count + 1
            }
            contentadapter?.list?.add(storyBean)
            contentadapter?.notifyItemInserted(contentadapter?.list?.size ?: 0)
            layoutManager.scrollToPositionWithOffset(contentadapter?.list?.size ?: 0, 0)
            // The input row now sits one position lower, so the selection moves with it.
            selectIndex++
            contentadapter?.selectIndex = selectIndex
            curHolder = contentadapter?.lastViewHolder
            // Brings the role strip back to its start when its first visible child is not position
            // 0.
            val firstposition = rolelistview.getChildLayoutPosition(rolelistview.getChildAt(0))
            if (firstposition != 0) {
                rolelistview.smoothScrollToPosition(0)
            }
        }
    }

    /**
     * An empty actor and the first literal both give 1, the second literal gives 2, and any other
     * name gives 3; order() treats 3 as a named speaker.
     */
    fun getElementCategory(actor: String): Int {
        val type: Int
        if (TextUtils.isEmpty(actor)) {
            type = 1
        } else {
            if ("场景".equals(actor)) {
                type = 1
            } else if ("旁白".equals(actor)) {
                type = 2
            } else {
                type = 3
            }
        }
        return type
    }

    /**
     * Adds the pending input row to the list if it has text, then writes the whole list and the
     * role list into the chapter and stores it.
     */
    fun saveStoryLocal() {
        appendPendingLine()
        val jroles = JSONArray.toJSONString(roleadapter?.list)
        val jstring = JSONArray.toJSON(contentadapter?.list).toString()
        chapter?.content = jstring
        chapter?.roles = jroles
        // State becomes WRITING only when the JSON differs from the snapshot, so opening and
        // leaving without edits keeps the old state; modifytime is updated on every save.
        if (oldcontent != jstring) chapter?.state = Const.WRITING
        chapter?.modifytime = DateUtil.getCurrentTime()
        DbHelper.addStoryChapter(chapter!!)
    }

    /**
     * Moves the input row's text, if any, into the list as a new line; the list scrolls to the new
     * empty input row behind it, so that row is bound and the same text is not appended again.
     */
    fun appendPendingLine() {
        // Reads the adapter's last view holder, the input row, for speaker and text.
        val lastholder = contentadapter?.lastViewHolder
        val actor = lastholder?.speaker?.text.toString()
        val content = lastholder?.content?.text.toString()
        val type = getElementCategory(actor)
        var bean = getRoleEntity(actor)
        val count = contentadapter?.list?.size ?: 0
        if (!TextUtils.isEmpty(content)) {
            var storyBean = StoryBean().apply {
                this.actor = actor
                this.content = content
                this.elementCategory = type
                this.index = bean?.index ?: 1
                this.icon = bean?.img
                this.lineNum = count + 1
            }
            contentadapter?.list?.add(storyBean)
            contentadapter?.notifyItemInserted(contentadapter?.list?.size ?: 0)
            layoutManager.scrollToPositionWithOffset(contentadapter?.list?.size ?: 0, 0)
        }
    }

    fun delete() {
        // A selected real line is removed and the selection moves to the input row, e.g. 4 lines
        // plus the input row give itemCount 5, removing index 2 leaves 3 lines, and selectIndex
        // becomes 3. When the input row is selected, its speaker and text are cleared instead.
        var len = contentadapter?.itemCount ?: 0
        if (selectIndex < len - 1) {
            contentadapter?.list?.removeAt(selectIndex)
            var count = contentadapter?.list?.size ?: 0
            selectIndex = count
            contentadapter?.selectIndex = selectIndex
            contentadapter?.notifyDataSetChanged()
        } else {
            curHolder = contentadapter?.lastViewHolder
            curHolder?.speaker?.setText("")
            curHolder?.content?.setText("")
        }
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // With a real line selected: an empty line is removed and focus moves to the input
            // row; otherwise the line's current text is copied into its bean. The key is always
            // passed on to super afterwards.
            KeyEvent.KEYCODE_DEL -> {
                val len = contentadapter?.list?.size ?: 0
                if (selectIndex < len) {
                    if (TextUtils.isEmpty(curHolder?.content?.text)) {
                        contentadapter?.list?.removeAt(selectIndex)
                        selectIndex = contentadapter?.list?.size ?: 0
                        contentadapter?.selectIndex = selectIndex
                        contentadapter?.lastViewHolder?.content?.requestFocus()
                        // Saves only if the holder still shows text after the removal.
                        if (!TextUtils.isEmpty(curHolder?.content?.text.toString())) {
                            saveStoryLocal()
                        }
                        contentadapter?.notifyDataSetChanged()
                    } else {
                        contentadapter?.list?.get(selectIndex)?.content = curHolder?.content?.text.toString()
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked file path becomes the pending icon for the next role added. Memory and disk
        // caching are off, so a new pick is always shown fresh, and it is cropped to a circle.
        if (requestCode == SELECT_ICON && resultCode == Activity.RESULT_OK) {
            icon = data?.getStringExtra("imgurl")
            var file = File(icon)
            val uri = Uri.fromFile(file)
            Glide.with(HookedApplication.getInstance()).load(uri).crossFade().error(R.mipmap.photoicon).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(GlideCircleTransform(this)).into(photo)
        }
    }

    /**
     * Upload finished, so the writing screen closes.
     */
    override fun onSubmitSuccess(seriesId: Long, chapterId: Long) {
        this.finish()
    }

    override fun onChecking() {

    }

    /**
     * Shows the question icons so the user can start the guide; url2 is not used here.
     */
    override fun onGuidegifChanged(changed: Boolean, url1: String, url2: String) {
        guidelayout.visibility = View.VISIBLE
        isChanged = changed
        imgurl = url1
    }

    override fun onGetgifFailed() {
        showLocalGuideGif()
    }

    /**
     * The snapshot is taken after order() rewrites index and icon, in the form saveStoryLocal
     * writes, so a save with no edits matches it.
     */
    override fun onSyncContent(list: List<StoryBean>) {
        order(list)
        var json = JSONArray.toJSON(list).toString()
        oldcontent = json
        // Clears and refills the adapter's list in place, then scrolls to the input row.
        contentadapter?.list?.clear()
        contentadapter?.list?.addAll(list)
        contentadapter?.notifyDataSetChanged()
        contentlist.scrollToPosition(contentadapter?.list?.size ?: 0)
    }

    fun showRemoteGuideGif(url1: String, url2: String) {
        // Clears the first-run flag so the guide does not start on its own next time.
        SPUtils.put(SPUtils.FIRST_WRITE, false)
        skip.visibility = View.VISIBLE
        guidegif.visibility = View.VISIBLE
        Glide.with(HookedApplication.getInstance()).load(url1).listener(object : RequestListener<String, GlideDrawable> {
            override fun onResourceReady(resource: GlideDrawable, model: String?, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                // The wait is the sum of all frame delays, e.g. 20 frames of 100 ms gives a 2000
                // ms timer; the target's second argument of 1 plays the gif once, so the views
                // hide when it ends.
                val durationList = ArrayList<Long>()
                val gifDrawable = resource as GifDrawable
                val gifDecoder = gifDrawable.decoder
                for (i in 0..gifDrawable.frameCount - 1) {
                    val duration = gifDecoder.getDelay(i)
                    durationList.add(duration.toLong())
                }
                var duration = durationList.sum()
                // hide the guide once the gif has played through
                Observable.timer(duration, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    guidelayout.visibility = View.GONE
                    guidegif.visibility = View.GONE
                    skip.visibility = View.GONE
                }
                return false
            }

            override fun onException(e: Exception, model: String?, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                // A failed remote gif falls back to the bundled one.
                showLocalGuideGif()
                return false
            }
        }).into(GlideDrawableImageViewTarget(guidegif, 1))

    }


    fun showLocalGuideGif() {
        SPUtils.put(SPUtils.FIRST_WRITE, false)
        skip.visibility = View.VISIBLE
        guidegif.visibility = View.VISIBLE
        // The bundled gif is cached in its source form on disk.
        Glide.with(HookedApplication.getInstance()).load(R.mipmap.guide1).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(object : RequestListener<Int, GlideDrawable> {
            override fun onResourceReady(resource: GlideDrawable, model: Int?, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                val durationList = ArrayList<Long>()
                val gifDrawable = resource as GifDrawable
                val gifDecoder = gifDrawable.decoder
                for (i in 0..gifDrawable.frameCount - 1) {
                    val duration = gifDecoder.getDelay(i)
                    durationList.add(duration.toLong())
                }
                var duration = durationList.sum()
                // hide the guide once the gif has played through
                Observable.timer(duration, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    guidelayout.visibility = View.GONE
                    guidegif.visibility = View.GONE
                    skip.visibility = View.GONE
                }
                return false
            }

            override fun onException(e: Exception, model: Int?, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                // When the bundled gif also fails, the whole guide is hidden.
                guidelayout.visibility = View.GONE
                guidegif.visibility = View.GONE
                skip.visibility = View.GONE
                return false
            }
        }).into(GlideDrawableImageViewTarget(guidegif, 1))
    }

    /**
     * Rebuilds the roles from the lines in order of first appearance, e.g. speakers A, B, A, C
     * give roles A=1, B=2, C=3 and line indices 1, 2, 1, 3. Only category-3 lines count, and the
     * role list replaces the adapter's roles.
     */
    fun order(list: List<StoryBean>) {
        val roleset = mutableSetOf<StoryBean>()
        list.forEach {
            if (it.elementCategory == 3) {
                // Uniqueness is checked by actor name, not by StoryBean equality.
                if (roleset.none { role -> role.actor == it.actor }) roleset.add(it)
                // A line's index becomes the 1-based position in roleset of the entry with the same
                // actor, which is the speaker's first line.
                roleset.forEachIndexed { index, storyBean ->
                    if (it.actor == storyBean.actor) {
                        it.index = index + 1
                    }
                }

                // A line's icon takes attribute05 as it is, while its role's img below gets the
                // Const.IMGBAEURL prefix.
                if (!TextUtils.isEmpty(it.attribute05)) {
                    it.icon = it.attribute05
                }
            }
        }

        val rolelist = mutableListOf<RoleBean>()
        roleset.forEachIndexed { index, storyBean ->
            val rolebean = RoleBean()
            rolebean.name = storyBean.actor
            rolebean.index = index + 1
            if (!TextUtils.isEmpty(storyBean.attribute05)) {
                val remoteimg = Const.IMGBAEURL + storyBean.attribute05
                rolebean.img = remoteimg
            }
            rolelist.add(rolebean)
        }
        roleadapter?.list?.clear()
        roleadapter?.list?.addAll(rolelist)
        roleadapter?.notifyDataSetChanged()
    }

    /**
     * Called from the content adapter so a drag starts on the given row.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        this.itemTouchHelper?.startDrag(viewHolder)
    }

    /**
     * 滑动到指定位置
     */
    fun smoothMoveToPosition(mRecyclerView: RecyclerView, position: Int) {
        // Three cases: a target before the first visible child scrolls by position; a visible
        // target scrolls by that child's top so it reaches the top, e.g. first visible 3 and
        // position 5 uses child 2; a target past the last visible child scrolls by position.
        val firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        val lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))
        if (position < firstItem) {
            mRecyclerView.smoothScrollToPosition(position)
        } else if (position <= lastItem) {
            val movePosition = position - firstItem
            if (movePosition >= 0 && movePosition < mRecyclerView.childCount) {
                val top = mRecyclerView.getChildAt(movePosition).top
                mRecyclerView.smoothScrollBy(0, top)
            }
        } else {
            mRecyclerView.smoothScrollToPosition(position)
        }
    }


    /**
     * Runs on the main thread, and only FINISH_ACTIVITY closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleEvent(event: WriteStoryEvent) {
        if (event.code == WriteStoryEvent.FINISH_ACTIVITY) {
            this.finish()
        }
    }

}
