/*
 * Shows the chapters of one story and lets the author add, submit, delete, edit and preview them.
 * The chapters come from the local database. For a story already submitted, the server list is
 * fetched through the presenter first, merged into the database by syncData, and then shown from
 * the database. Chapter actions run through an action sheet and two confirmation dialogs. The
 * chapter picked in the sheet is kept in deletechapter or submitchapter until the user confirms,
 * and presenter callbacks then update the list, the database and the story's state.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.ChapterInfoAdapter
import com.valnorel.mobile.beans.ChapterBean
import com.valnorel.mobile.beans.UpdateSeriesEvent
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.mvpview.IStoryChaptersView
import com.valnorel.mobile.presenters.StoryChaptersPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil
import com.valnorel.mobile.views.ActionSheet
import com.valnorel.mobile.views.MyDialog
import com.valnorel.mobile.views.MyDividerItemDecoration
import com.valnorel.mobile.views.MyToolbar

import kotlinx.android.synthetic.main.storychaptersview.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StoryChaptersActivity : BaseActivity<IStoryChaptersView, StoryChaptersPresenter>(), IStoryChaptersView,
        View.OnClickListener, View.OnTouchListener {

    /**
     * Cover image URL taken from the story extra; Glide loads it into the header.
     */
    var storyimg: String? = null

    var adapter: ChapterInfoAdapter? = null

    /**
     * Delete confirmation; its right button deletes deletechapter, which must be set before the
     * user taps it.
     */
    var dialog1: MyDialog? = null

    /**
     * Publish confirmation; its right button sends submitchapter to the presenter.
     */
    var dialog2: MyDialog? = null

    /**
     * Local story id, used to query chapters and as the numeric prefix of every chapterId built
     * here.
     */
    var storyId: Long = 0

    /**
     * Server-side story id used when fetching the chapter list from the server.
     */
    var serverstoryId: Long = 0

    var story: StoryInfoEntity? = null

    var from: Int = 0

    /**
     * Count of visible chapters after the last local load, with removed rows left out.
     */
    var size: Int = 0

    var deletechapter: ChapterInfoEntity? = null

    var submitchapter: ChapterInfoEntity? = null

    var presenter: StoryChaptersPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.storychaptersview)
        getIntentParams()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so edits made in the write, submit or preview
        // screens show up without an explicit result.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView so the bus holds no reference to a finished
        // activity.
        EventBus.getDefault().unregister(this)
    }


    override fun createPresenter(): StoryChaptersPresenter {
        // Kept in a field so listeners and callbacks can call the presenter directly.
        presenter = StoryChaptersPresenter()
        return presenter as StoryChaptersPresenter
    }

    fun loadData() {
        // Expects the story extra to be present: the cast is applied to story?.isSubmited. A story
        // not yet submitted is read from the database only, and a submitted one is fetched from
        // the server (see onGetChaptersSuccess).
        if (!(story?.isSubmited as Boolean)) {
            LoadDataFromLocal()
        } else {
            presenter?.getChaptersList(serverstoryId)
        }
    }

    /**
     * Rows marked REMOVED stay in the database but are filtered out here. The adapter and its
     * listeners are created on the first load only; later loads swap the list and redraw.
     */
    fun LoadDataFromLocal() {
        val list = DbHelper.queryChaptersById(storyId)
        list.removeAll { it.state == Const.REMOVED }
        size = list.size
        if (adapter == null) {
            adapter = ChapterInfoAdapter(list)
            chapterslist.adapter = adapter
            adapter?.setOnItemClickListener(object : ChapterInfoAdapter.OnItemClickListener {
                override fun onEdit(position: Int, chapter: ChapterInfoEntity) {
                    // Decides whether "submit" is allowed. A chapter under review never qualifies.
                    // Otherwise it qualifies if it is the last item, or if the item right after it
                    // is already SUBMITED. For example, with states [WRITING, SUBMITED] the first
                    // item can be submitted, but with [WRITING, WRITING] it cannot.
                    if (chapter.state != Const.CHECKING) {
                        // This local size shadows the field of the same name and reflects the
                        // adapter's current list.
                        val size = adapter?.list?.size as Int
                        if (position < size) {
                            if (position == size - 1) {
                                showEditDialog(true, chapter)
                            } else {
                                val entity = adapter?.list?.get(position + 1)
                                val state = entity?.state as Int
                                if (state == Const.SUBMITED) {
                                    showEditDialog(true, chapter)
                                } else {
                                    showEditDialog(false, chapter)
                                }

                            }
                        } else {
                            showEditDialog(true, chapter)
                        }
                    } else {
                        showEditDialog(false, chapter)
                    }
                }

                override fun onItemClick(position: Int, chapter: ChapterInfoEntity) {
                    // Tapping any row dismisses the first-use guide.
                    showMask(false)
                    if (chapter.state != Const.CHECKING) {
                        val intent = Intent(this@StoryChaptersActivity, StoryWriteActivity::class.java)
                        intent.putExtra("story", story)
                        intent.putExtra("chapter", chapter)
                        startActivity(intent)
                    } else {
                        ToastUtil.toast(getString(R.string.cannotchange))
                    }
                }
            })
        } else {
            adapter?.list = list
            adapter?.notifyDataSetChanged()
        }
    }

    private fun getIntentParams() {
        // The story arrives as a Parcelable extra; if it is missing, the ids stay 0 and storyimg
        // stays null.
        story = intent.getParcelableExtra("story")
        from = intent.getIntExtra("from", 0)
        if (story != null) {
            storyId = story!!.storyId
            serverstoryId = story!!.serverstoryId
            storyimg = story!!.storyimg
        }
    }


    private fun initView() {
        EventBus.getDefault().register(this)
        toolbar.setOnLeftBtnclickListener(object : MyToolbar.OnLeftBtnclickListener {
            override fun leftClick() {
                finish()
            }
        })

        dialog1 = MyDialog(this, R.style.DialogStyle).setMessage("亲,是否真的要删除?").setOnBtnClickListener(object : MyDialog.OnBtnClickListener {
            override fun onLeftClick() {

            }

            override fun onRightClick() {
                val chapter = deletechapter as ChapterInfoEntity
                val series = story as StoryInfoEntity
                presenter?.delete(series, chapter)
            }
        })

        dialog2 = MyDialog(this, R.style.DialogStyle).setMessage("亲,确定要发布吗?").setOnBtnClickListener(object : MyDialog.OnBtnClickListener {
            override fun onLeftClick() {

            }

            override fun onRightClick() {
                presenter?.updateStoryElement(submitchapter as ChapterInfoEntity)
            }
        })

        chapterslist.layoutManager = LinearLayoutManager(this)
        chapterslist.addItemDecoration(MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 30))
        add.setOnClickListener(this)
        container.setOnTouchListener(this)

        // The signature ties Glide's cache entry to the story's updatetime, so a changed cover is
        // fetched again instead of served from cache.
        Glide.with(HookedApplication.instance).load(storyimg).centerCrop().error(R.mipmap.coverbig).signature(StringSignature(story?.updatetime)).into(cover)

        // The guide overlay is shown while the FIRST_CHAPTERS preference is unset or true.
        val firstchapter = SPUtils.get(SPUtils.FIRST_CHAPTERS, true) as Boolean
        if (firstchapter) {
            showMask(true)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.add -> addNewChapter()
        }
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
            }
            MotionEvent.ACTION_MOVE -> {
            }
            // Only the release of a touch matters, and it hides any feedback the adapter is
            // showing. Returning true consumes every touch on the container.
            MotionEvent.ACTION_UP -> adapter?.hideFadeback()
        }
        return true
    }

    fun addNewChapter() {
        val size = adapter?.list?.size ?: 0
        // The new episode is the highest existing episode plus one, not the count plus one. For
        // example, episodes 1, 2 and 5 give 6.
        var newEpisode = if (size == 0) {
            1//如果发表章节是0,说明是第一章
        } else {
            (adapter?.list?.maxBy { it.episode }?.episode ?: 1) + 1

        }


        var author: String?
        var type: String?
        var desc: String?
        if (size > 0) {
            // Author, type and description are copied from the item at index 0, which is where new
            // chapters are inserted.
            val entity = adapter?.list?.get(0)
            author = entity?.author
            type = entity?.type
            desc = entity?.desc
        } else {
            author = null
            type = null
            desc = null
        }
        val episode = convertChapterId(newEpisode)

        val entity = ChapterInfoEntity()
        entity.storyId = storyId
        // The chapterId is the storyId digits followed by the padded episode. For example, storyId
        // 57 and episode 3 give "5703", or 5703. If the digits exceed the Long range, toLong
        // throws NumberFormatException.
        entity.chapterId = (storyId.toString() + episode).toLong()
        entity.author = author
        entity.type = type
        entity.desc = desc
        entity.episode = newEpisode
        entity.state = Const.WRITING
        entity.createtime = DateUtil.getCurrentTime()
        entity.modifytime = entity.createtime
        entity.updatetime = entity.createtime
        // The chapter is inserted at the top of the list and saved locally with state WRITING. It
        // is not sent to the server here.
        adapter?.list?.add(0, entity)
        adapter?.notifyDataSetChanged()
        DbHelper.addStoryChapter(entity)
    }

    fun convertChapterId(index: Int): String? {
        val epi: String
        // Only 1 to 9 get a leading zero, so 3 becomes "03" and 12 becomes "12". Zero and negative
        // values are returned unpadded.
        if (1 <= index && index <= 9) {
            epi = "0$index"
        } else {
            epi = index.toString()
        }
        return epi
    }

    fun showEditDialog(cansubmit: Boolean, chapter: ChapterInfoEntity) {
        // The sheet always lists four entries in the order submit, delete, edit, preview, so the
        // index which in the listener maps to that order. A submitted chapter whose state matches
        // none of the three branches gets an empty list.
        val modes = ArrayList<String>()
        if (chapter.isSubmited) {
            if (chapter.state == Const.WRITING || chapter.state == Const.UNPASS) {
                modes.add("提交")
                modes.add("禁止删除")
                modes.add("编辑")
                modes.add("预览")
            } else if (chapter.state == Const.CHECKING) {
                modes.add("禁止提交")
                modes.add("禁止删除")
                modes.add("禁止编辑")
                modes.add("预览")
            } else if (chapter.state == Const.SUBMITED) {
                modes.add("禁止提交")
                modes.add("禁止删除")
                modes.add("编辑")
                modes.add("预览")
            }
        } else {
            modes.add("提交")
            modes.add("删除")
            modes.add("编辑")
            modes.add("预览")
        }

        ActionSheet.showSheet(this, R.layout.item_txt, "温馨提示", modes, object : ActionSheet.OnActionSheetListener {
            override fun onItemClick(which: Int) {
                // The guide overlay is hidden while the FIRST_WRITE preference is unset or true.
                val firstwrite = SPUtils.get(SPUtils.FIRST_WRITE, true) as Boolean
                if (firstwrite) {
                    showMask(false)
                }
                when (which) {
                    0 -> if (cansubmit) {
                        // Even when submitting is allowed, a chapter already published only gets a
                        // toast.
                        if (chapter.state == Const.SUBMITED) {
                            ToastUtil.toast("该章节已经发布了")
                            return
                        }
                        val hasSubmit = chapter.isSubmited
                        val inforComplete = isInfoComplete(story as StoryInfoEntity, chapter)//故事和章节的信息都是完善的
                        // The confirmation dialog is shown only for a chapter already on the
                        // server, with all story and chapter fields filled, that was not rejected.
                        // In every other case the user goes to the submit form to complete or
                        // correct the data.
                        if (hasSubmit && inforComplete) {
                            if (chapter.state != Const.UNPASS) {
                                dialog2?.show()
                                // Set right after show(); the dialog's button can only be pressed
                                // later, so the field is filled by then.
                                submitchapter = chapter
                                return
                            }
                        }
                        val intent = Intent(this@StoryChaptersActivity, StorySubmitActivity::class.java)
                        intent.putExtra("story", story)
                        intent.putExtra("chapter", chapter)
                        intent.putExtra("from", Const.FROM_SUBMIT)
                        startActivity(intent)
                    } else {
                        // The toast explains why submitting is blocked: review in progress, an
                        // earlier chapter not yet published, or, for episode 1, the generic
                        // message.
                        if (chapter.state == Const.CHECKING) {
                            ToastUtil.toast(getString(R.string.cannotsubmit))
                        } else if (chapter.episode != 1) {
                            ToastUtil.toast(getString(R.string.cannotsubmitpre))
                        } else {
                            ToastUtil.toast(getString(R.string.cannotsubmit))

                        }
                    }
                    // Delete depends on the label built above, so renaming the strings in the
                    // sheet changes this branch.
                    1 -> if (modes[1] == "删除") {
                        dialog1?.show()
                        deletechapter = chapter
                    } else if (modes[1] == "禁止删除") {
                        ToastUtil.toast(getString(R.string.cannotdelete))
                    }
                    2 -> if (chapter.state != Const.CHECKING) {
                        val intent = Intent(this@StoryChaptersActivity, StorySubmitActivity::class.java)
                        intent.putExtra("story", story)
                        intent.putExtra("chapter", chapter)
                        intent.putExtra("from", Const.FROM_EDIT)
                        startActivity(intent)
                    } else {
                        ToastUtil.toast(getString(R.string.cannotchange))
                    }
                    3 -> {
                        val previewintent = Intent(this@StoryChaptersActivity, StoryPreviewActivity::class.java)
                        previewintent.putExtra("chapter", chapter)
                        // Content is serialized with fastjson and passed as an extra only when it
                        // is non-empty; otherwise the preview gets the chapter alone.
                        if (!TextUtils.isEmpty(chapter.content)){
                            val content = JSONArray.toJSON(chapter.content).toString()
                            previewintent.putExtra("content",content)
                        }
                        startActivity(previewintent)

                    }
                }
            }

            override fun onCancel() {

            }
        })
    }

    fun showMask(show: Boolean) {
        if (show) {
            finger.visibility = View.VISIBLE
            // Shows the guide by making the finger hint visible and darkening the overlay. Hiding
            // it also clears the adapter's item view state.
            guidelayout.setBackgroundColor(resources.getColor(R.color.mask))
        } else {
            guidelayout.setBackgroundColor(resources.getColor(R.color.transparent))
            finger.visibility = View.GONE
            adapter?.clearView()
        }
    }

    fun isInfoComplete(story:StoryInfoEntity,chapter:ChapterInfoEntity):Boolean{
        // Returns false if any of these six fields is null or empty. The story fields are image,
        // name and author; the chapter fields are image, name and author.
        if(TextUtils.isEmpty(story.storyimg) || TextUtils.isEmpty(story.storyname)||
                TextUtils.isEmpty(story.author) || TextUtils.isEmpty(chapter.chapterimg)||
                TextUtils.isEmpty(chapter.chaptername)||TextUtils.isEmpty(chapter.author)){
            return false
        }
        return true
    }

    override fun onGetChaptersSuccess(list: List<ChapterBean>) {
        // The server list is first merged into the database, and the screen is then drawn from the
        // database, so both load paths use LoadDataFromLocal.
        syncData(list)
        LoadDataFromLocal()
    }

    override fun onDeleteSuccess(chapter: ChapterInfoEntity) {
        adapter?.list?.remove(chapter)//将要删除的元素从集合中移除

        // Every chapter after the deleted one moves down by one episode, and its chapterId is
        // rebuilt to match. Example: list 4, 3, 2, 1 with 2 deleted leaves 4, 3, 1. Then i starts
        // at 1, and item 3 becomes episode 2 with suffix "02", then item 4 becomes episode 3. The
        // pairing of item with list[i] relies on the higher episodes sitting at the front of the
        // list in descending order.
        val needmodify = adapter?.list?.filter {
            it.episode > chapter.episode
        }
        if (needmodify != null) {
            // Lowest episode first, so each chapter takes the id the one before it has just left.
            var i = needmodify.size - 1

            for (item in needmodify.reversed()) {
                val oldid = item.chapterId
                val newitem = (adapter?.list as MutableList<ChapterInfoEntity>)[i]
                newitem.episode = item.episode -1
                newitem.chapterId = (storyId.toString() + convertChapterId(newitem.episode)).toLong()
                // The old id is passed so the database can find the row before its key changes.
                DbHelper.updateChapterEpisode(oldid, newitem)//更新本地数据库信息
                i--
            }
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onSubmitSuccess() {
        //这里要更新状态
        story?.state = Const.CHECKING
        // After a submit, the chapter list is fetched from the server again so the new states come
        // back through syncData.
        presenter?.getChaptersList(serverstoryId)
    }

    override fun onUpdateElement() {
        // Marks the story as under review and reloads; loadData uses the server path or the local
        // path depending on story.isSubmited.
        story?.state = Const.CHECKING
        loadData()
    }

    override fun onFailed() {

    }

    fun syncData(list: List<ChapterBean>) {
        for (bean in list){
            // Each server chapter is matched to a local row by its server id, which is also used
            // as the local chapterId for rows created here.
            var chapter = DbHelper.querySingleChapterById(bean.id)
            if(chapter == null){
                // A chapter missing locally is saved with all server fields, marked submitted, and
                // given a cover URL prefixed with the image base URL.
                chapter = ChapterInfoEntity()
                chapter.storyId = storyId
                chapter.chapterId = bean.id
                chapter.chaptername = bean.title
                chapter.author = bean.author
                chapter.chapterimg = Const.IMGBAEURL+bean.cover
                chapter.episode = bean.episode
                chapter.createtime = bean.createTime
                chapter.modifytime = bean.updateTime
                chapter.updatetime = bean.updateTime
                chapter.desc = bean.introduction
                chapter.state = bean.status
                chapter.fadeback = bean.attribute04
                chapter.charge = bean.charge
                chapter.serverchapterId = bean.id
                chapter.isSubmited = true
                DbHelper.addStoryChapter(chapter)
            }else{
                // An existing row only takes the server's state, feedback and update time; its
                // local title, content and other edits stay as they are.
                val oldupdatetime = chapter.updatetime
                val olddate = DateUtil.parse2Date(oldupdatetime)
                val newdate = DateUtil.parse2Date(bean.updateTime)
                val differ = DateUtil.differ(olddate, newdate)
                //比较时间,服务器端传下来的数据是最新的,则修改本地数据库
                if (differ < 0) {//如果小于0,说明新时间更大,应该更新本地数据库的状态
                    chapter.state = bean.status
                    chapter.fadeback = bean.attribute04
                    chapter.updatetime = bean.updateTime
                    DbHelper.updateChapterInfo(chapter)
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so the fields and the story can be changed without extra
     * synchronization.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleSeriesEvent(event: UpdateSeriesEvent) {

        // After a series update, the same id is used as both the local and the server story id,
        // and the story is marked as submitted and under review.
        if (event.code == UpdateSeriesEvent.UPDATE_SERIES) {
            // Because story.isSubmited is now true, the next loadData, including the one in
            // onResume, fetches from the server with this id.
            storyId = event.seriesId

            serverstoryId = event.seriesId
            story?.storyId = event.seriesId
            story?.serverstoryId = event.seriesId
            story?.isSubmited = true
            story?.state = Const.CHECKING
        }

    }
}
