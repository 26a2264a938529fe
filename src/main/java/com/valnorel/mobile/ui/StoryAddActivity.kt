/*
 * Lets the user start a new serialized story and manage the list of existing ones. On create, the
 * activity registers with EventBus, builds the category spinner from a JSON string kept in
 * SPUtils, and asks StoryAddPresenter to load every series. The presenter answers through the
 * IStoryAddView callbacks, which replace or patch the adapter's list, refresh it and post a
 * WriteStoryEvent. Starting a series builds a SeriesBean and a StoryInfoEntity that share one
 * timestamp id, hands the entity to the presenter, stores a first chapter through DbHelper and may
 * show a one-time guide. An UpdateSeriesEvent clears the image caches and reloads the list.
 */
package com.valnorel.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.percent.PercentRelativeLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.SeriesAdapter
import com.valnorel.mobile.beans.Category
import com.valnorel.mobile.beans.SeriesBean
import com.valnorel.mobile.beans.UpdateSeriesEvent
import com.valnorel.mobile.beans.WriteStoryEvent
import com.valnorel.mobile.db.ChapterInfoEntity
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.mvpview.IStoryAddView
import com.valnorel.mobile.presenters.StoryAddPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.GlideCacheUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.views.ActionSheet
import com.valnorel.mobile.views.MyDialog
import com.valnorel.mobile.views.MyDividerItemDecoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Serves as the presenter's view and as the single click listener for the buttons wired in
 * initView; onClick dispatches on the view id.
 */
class StoryAddActivity : BaseActivity<IStoryAddView, StoryAddPresenter>(), IStoryAddView, View.OnClickListener {
    //连载列表适配器
    var adapter: SeriesAdapter? = null
    //删除状态
    var isChecked: Boolean = false
    //连载列表
    var serieslist: MutableList<StoryInfoEntity> = mutableListOf()
    // 标签列表
    var categorylist: MutableList<Category>? = null
    //  开始写作时跳转的stroy
    var story: StoryInfoEntity? = null

    /**
     * Request code for the cover picker; onActivityResult reads the image path only when this code
     * comes back.
     */
    val SELECT_SERIES_IMG = 100
    /**
     * Local path of the chosen cover. It stays empty until a picture is picked and is reset by
     * clearFromInfo after each new series, so a series started without picking gets an empty
     * cover.
     */
    var storyimg = ""
    /**
     * Assigned in createPresenter so the rest of the class reaches the same instance through this
     * field.
     */
    var presenter: StoryAddPresenter? = null
    /**
     * Confirmation dialog for deletes chosen from the action sheet; its right button deletes
     * whatever deletestory holds at that moment.
     */
    var dialog1: MyDialog? = null
    /**
     * Set by showEditDialog when the 删除 entry is chosen, and cast to non-null by dialog1's
     * right-button handler.
     */
    var deletestory: StoryInfoEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.storyaddview)
        initView()
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard from the story name field whenever the screen leaves the
        // foreground.
        KeyboardUtil.closeKeybord(this@StoryAddActivity.findViewById(R.id.storynameEdit) as EditText)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so the bus drops this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }

    override fun createPresenter(): StoryAddPresenter {
        // Keeps the instance in the field as well as returning it, because every other call in the
        // class goes through the field.
        presenter = StoryAddPresenter()
        return presenter as StoryAddPresenter
    }

    private fun initView() {
        // Registration comes first, so handleSeriesEvent can receive UpdateSeriesEvent for the
        // whole life of the screen.
        EventBus.getDefault().register(this@StoryAddActivity)

        dialog1 = MyDialog(this, R.style.DialogStyle)
                .setMessage("亲,是否真的要删除?")
                .setOnBtnClickListener(object : MyDialog.OnBtnClickListener {
                    override fun onLeftClick() {

                    }

                    override fun onRightClick() {
                        val series = deletestory as StoryInfoEntity
                        presenter?.deleteSingleSeries(series)
                    }
                })

        //设置 Spinner.
        val types = SPUtils[SPUtils.CATEGORY, ""] as String
        // The parsed list is kept so that getCategoryValue can later map a spinner name back to
        // its id.
        categorylist = JSONArray.parseArray(types, Category::class.java)
        val datalist = mutableListOf<String>()
        categorylist?.apply {
            // The 首页 category is left out of the spinner but stays in categorylist; the remaining
            // names keep their stored order.
            filter { !it.name.equals("首页", false) }
                    .forEach { datalist.add(it.name as String) }
        }
        val typeadapter = ArrayAdapter<String>(this, R.layout.type_item, datalist)
        (this@StoryAddActivity.findViewById(R.id.spinner) as Spinner?)!!.adapter = typeadapter

        (this@StoryAddActivity
                .findViewById(R.id.serieslistview) as RecyclerView?)!!
                .layoutManager = LinearLayoutManager(this@StoryAddActivity)
        (this@StoryAddActivity.findViewById(R.id.serieslistview) as RecyclerView?)!!
                .addItemDecoration(MyDividerItemDecoration(this@StoryAddActivity, LinearLayoutManager.HORIZONTAL, 20))
        // The adapter starts from the empty serieslist and is filled by onLoadSeries once
        // loadAllSeries reports back.
        adapter = SeriesAdapter(serieslist)
        (this@StoryAddActivity.findViewById(R.id.serieslistview) as RecyclerView?)!!.adapter = adapter
        adapter?.apply {
            listener = object : SeriesAdapter.OnItemClickListener {
                override fun onChecking() {
                    val intent = Intent(this@StoryAddActivity, WebviewActivity::class.java)
                    // The help page address is passed to WebviewActivity under the url extra.
                    intent.putExtra("url", Const.HELP_URL)
                    startActivity(intent)
                }

                override fun onItemClick(position: Int, story: StoryInfoEntity) {
                    val intent = Intent(this@StoryAddActivity, StoryChaptersActivity::class.java)
                    // Opens the chapter list of the tapped series, which is passed as the story
                    // extra.
                    intent.putExtra("story", story)
                    startActivity(intent)
                }

                override fun onDelete(position: Int, story: StoryInfoEntity) {
                    // Deletes straight away, without the confirmation that the action-sheet path
                    // shows through dialog1.
                    presenter?.deleteSingleSeries(story)
                }

                override fun onEdit(position: Int, story: StoryInfoEntity) {
                    showEditDialog(story)
                }
            }
        }

        //绑定点击事件
        (findViewById(R.id.back) as ImageView).setOnClickListener(this)
        (findViewById(R.id.startwrite) as TextView).setOnClickListener(this) //开始连载
        (findViewById(R.id.addcoverlayout) as RelativeLayout).setOnClickListener(this) //编辑封面
        (findViewById(R.id.cancel) as TextView).setOnClickListener(this)//取消按钮
        (findViewById(R.id.edit) as TextView).setOnClickListener(this)//编辑按钮
        (findViewById(R.id.guidelayout) as PercentRelativeLayout).setOnClickListener(this)
        (findViewById(R.id.guideimg) as ImageView).setOnClickListener(this)
        // First load of the list; the results arrive in onLoadSeries.
        presenter?.loadAllSeries()
    }

    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.back -> {
                finish()
            }
            R.id.startwrite -> {
                // The id is whatever DateUtil.setFormat returns for the yyyyMMddHHmmss pattern,
                // parsed as a Long; toLong throws if that text is not all digits.
                val storyId = DateUtil.setFormat("yyyyMMddHHmmss").toLong()
                val title = (findViewById(R.id.storynameEdit) as EditText?)!!.text.toString()
                val author = (findViewById(R.id.authorEdit) as EditText?)!!.text.toString()
                // With an empty spinner, selectedItem is null, and Kotlin's nullable toString
                // turns it into the text "null". getCategoryValue then returns 0.
                val type = (findViewById(R.id.spinner) as Spinner?)!!.selectedItem.toString()
                val time = DateUtil.getCurrentTime()
                val series = SeriesBean()
                series.apply {
                    id = storyId
                    this.title = title
                    this.cover = storyimg
                    this.author = author
                    this.type = type
                    // Looks the name up in categorylist and yields 0 when no category has it.
                    this.fkCategoryId = getCategoryValue(type)
                    this.createTime = time
                    this.updateTime = time
                }

                // The stored user id, or 0 when none has been saved.
                val userId = SPUtils[SPUtils.USERID, 0L] as Long
                val story = StoryInfoEntity()
                story.apply {
                    this.storyId = series.id
                    // The first chapter id appends 01 to the series id, so series 12345 gives
                    // chapter 1234501. jump2Writepage builds the same id for the chapter it saves.
                    chapterId = (series.id.toString() + "01").toLong()
                    this.userId = userId
                    storyname = series.title
                    this.author = series.author
                    this.type = series.type
                    fkCategoryId = series.fkCategoryId
                    this.storyimg = series.cover
                    this.desc = ""
                    this.state = Const.WRITING
                    createtime = series.createTime
                    modifytime = series.createTime
                    updatetime = series.createTime
                }
                // The visible list changes only when the presenter calls onAddSeriesSuccess. The
                // form is cleared and the first chapter is saved right after this call, without
                // waiting for that result.
                presenter?.addNewSeries(story)
                clearFromInfo()
                jump2Writepage(series, story)
            }

            R.id.addcoverlayout -> {
                val intent = Intent(this@StoryAddActivity, PhotoSelectActivity::class.java)
                intent.putExtra("width", 500)
                intent.putExtra("height", 660)
                // The picked path comes back in onActivityResult under SELECT_SERIES_IMG.
                startActivityForResult(intent, SELECT_SERIES_IMG)
            }

            R.id.cancel -> {
                // Leaves selection mode without deleting anything and restores the 编辑 label.
                isChecked = false
                (findViewById(R.id.cancel) as TextView).visibility = View.GONE
                (findViewById(R.id.edit) as TextView).text = "编辑"
                adapter?.apply {
                    isChecked = false
                }
                adapter?.notifyDataSetChanged()
            }

            R.id.edit -> {
                // The first press enters selection mode and relabels the button 删除. The next
                // press, while that label shows, deletes every checked series and then leaves the
                // mode.
                isChecked = !isChecked
                if (isChecked) {
                    (findViewById(R.id.cancel) as TextView).visibility = View.VISIBLE
                    (findViewById(R.id.edit) as TextView).text = "删除"
                    adapter?.apply {
                        isChecked = true
                    }
                    adapter?.notifyDataSetChanged()
                } else {
                    if ("删除" == (findViewById(R.id.edit) as TextView).text) {
                        delete()
                    }

                    (findViewById(R.id.cancel) as TextView).visibility = View.GONE
                    (findViewById(R.id.edit) as TextView).text = "编辑"
                    adapter?.apply {
                        isChecked = false
                    }
                    adapter?.notifyDataSetChanged()
                }

            }
            // Clicks on the guide overlay are taken with no effect, so only the guide image
            // dismisses it.
            R.id.guidelayout -> {
            }
            R.id.guideimg -> {
                (findViewById(R.id.guidelayout) as PercentRelativeLayout).visibility = View.GONE
                // story here is the field set by jump2Writepage, so this opens the chapters of the
                // series just created.
                val intent = Intent(this@StoryAddActivity, StoryChaptersActivity::class.java)
                intent.putExtra("story", story)
                startActivity(intent)
            }
            R.id.spinnerrow -> {
                //关闭软键盘
                KeyboardUtil.closeKeybord(findViewById(R.id.storynameEdit) as EditText)
            }
        }
    }

    //清除输入框
    private fun clearFromInfo() {
        (findViewById(R.id.storynameEdit) as EditText).setText("")
        (findViewById(R.id.authorEdit) as EditText).setText("")
        (findViewById(R.id.spinner) as Spinner).setSelection(0)
        // Clears the cover preview, and storyimg is reset with it, so the next series does not
        // reuse the previous picture.
        Glide.clear(findViewById(R.id.cover) as ImageView)
        storyimg = ""
    }

    //保存第一章，首次添加时显示引导
    fun jump2Writepage(series: SeriesBean, story: StoryInfoEntity) {
        // Saved directly through DbHelper rather than through the presenter. It uses the series id
        // plus 01 as chapter id and episode 1, matching the chapterId set on the StoryInfoEntity.
        val chapter = ChapterInfoEntity()
        chapter.storyId = series.id
        chapter.chapterId = (series.id.toString() + "01").toLong()
        chapter.chaptername = series.title
        chapter.author = series.author
        chapter.type = series.type
        chapter.desc = ""
        chapter.createtime = series.createTime
        // For a new series, updateTime equals createTime, so both timestamps match.
        chapter.modifytime = series.updateTime
        chapter.episode = 1
        chapter.state = Const.WRITING

        DbHelper.addStoryChapter(chapter)

        // Kept so that tapping the guide image can open this series' chapters.
        this@StoryAddActivity.story = story
        // FIRST_ADD defaults to true, so the guide appears after the first series created while
        // the flag is unset. The flag is written false before the guide is shown.
        val firstadd = SPUtils [SPUtils.FIRST_ADD, true] as Boolean
        if (firstadd){
            SPUtils.put(SPUtils.FIRST_ADD, false)
            (this@StoryAddActivity.findViewById(R.id.guidelayout) as PercentRelativeLayout?)!!.visibility = View.VISIBLE
            // Shows the new cover in the guide, falling back to cover_item if it cannot be loaded.
            Glide.with(HookedApplication.getInstance()).load(series.cover).error(R.mipmap.cover_item).into((this@StoryAddActivity.findViewById(R.id.guideimg) as ImageView?)!!)
        }

    }

    //根据tab名字 获取该tab的id
    fun getCategoryValue(item: String): Int {
        // Scans the whole list, so when names repeat the last match wins. It returns 0 when
        // categorylist is null or nothing matches; 首页 still resolves because it stays in the list.
        var cateid = 0
        categorylist?.apply {
            forEach { if (it.name.equals(item, false)) cateid = it.id }
        }
        return cateid

    }

    fun delete() {
        // Collects the checked items from the adapter's list; an empty result is still passed to
        // deleteMultiSeries.
        val tempList = mutableListOf<StoryInfoEntity>()
        adapter?.apply {
            tempList.apply {
                list?.filter { it.isChecked }?.forEach { tempList.add(it) }
            }
        }
        presenter?.deleteMultiSeries(tempList)
    }

    fun sendUpdatemsg() {
        // Posts the WriteStoryEvent receiver itself, with code set to UPDATE, rather than a new
        // instance.
        val message = WriteStoryEvent.apply {
            code = UPDATE
        }
        EventBus.getDefault().post(message)
    }

    override fun onLoadSeries(list: List<StoryInfoEntity>) {
        adapter?.apply {
            // Both branches leave the adapter holding exactly the loaded items; the clear only
            // matters when entries are already present. A null adapter list is left unchanged.
            if (this.list?.size ?: 0 == 0) {
                this.list?.addAll(list)
                adapter?.notifyDataSetChanged()
            } else {
                this.list?.clear()
                this.list?.addAll(list)
                adapter?.notifyDataSetChanged()
            }
        }

        sendUpdatemsg()
    }

    override fun onAddSeriesSuccess(entity: StoryInfoEntity) {
        adapter?.apply {
            // A newly added series is placed at the top of the list.
            list?.add(0, entity)
        }
        adapter?.notifyDataSetChanged()
        sendUpdatemsg()
    }

    override fun onDeleteSingleSeries(series: StoryInfoEntity) {
        adapter?.apply {
            // Removal goes through the entity's equals, so the object passed back must match an
            // element of the list.
            list?.remove(series)
        }
        adapter?.notifyDataSetChanged()
        sendUpdatemsg()
    }

    override fun onDeleteMultiSeries(list: List<StoryInfoEntity>) {
        adapter?.apply {
            // Removes every element equal to any entry in the deleted list.
            this.list?.removeAll(list)
        }
        adapter?.notifyDataSetChanged()
        sendUpdatemsg()
    }

    override fun onFailed() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_SERIES_IMG) {
            if (resultCode == Activity.RESULT_OK) {
                storyimg = data?.getStringExtra("imgurl") as String

                val file = File(storyimg)
                val uri = Uri.fromFile(file)
                // Memory and disk caching are off and the preview is sized 300 by 400, so a file
                // chosen again under the same path is read fresh.
                Glide.with(HookedApplication.getInstance())
                        .load(uri)
                        .crossFade()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(300, 400)
                        .into(findViewById(R.id.cover) as ImageView)


            }
        }
    }

    /**
     * Runs on the main thread because it clears caches and reloads the list shown on screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleSeriesEvent(event: UpdateSeriesEvent) {
        if (event.code == UpdateSeriesEvent.UPDATE_SERIES) {
            GlideCacheUtil.instance.clearImageAllCache(this)//清除图片缓存
            presenter?.loadAllSeries()
        }
    }

    fun showEditDialog(story: StoryInfoEntity) {
        val list = mutableListOf<String>()

        // Series in the CHECKING or SUBMITED state get 禁止删除 instead of 删除 at index 1; tapping that
        // entry does nothing.
        if (story.state == Const.CHECKING || story.state == Const.SUBMITED) {
            list.add("编辑")
            list.add("禁止删除")
        } else {
            list.add("编辑")
            list.add("删除")
        }

        ActionSheet.showSheet(
                this,
                R.layout.item_txt,
                "温馨提示",
                list,
                object : ActionSheet.OnActionSheetListener {
                    override fun onCancel() {

                    }

                    override fun onItemClick(which: Int) {
                        when (which) {
                            0 -> {
                                // Index 0 opens StorySubmitActivity with the series and
                                // FROM_SERIES as the origin.
                                val intent = Intent(this@StoryAddActivity, StorySubmitActivity::class.java)
                                intent.putExtra("story", story)
                                intent.putExtra("from", Const.FROM_SERIES)
                                startActivity(intent)
                            }
                            1 -> {
                                // Index 1 opens the confirmation only when it reads 删除.
                                // deletestory is assigned right after show, before the user can
                                // press the dialog's right button.
                                if (list[1] == "删除"){
                                    dialog1?.show()
                                    deletestory = story
                                }
                            }
                        }
                    }
                })
    }

}
