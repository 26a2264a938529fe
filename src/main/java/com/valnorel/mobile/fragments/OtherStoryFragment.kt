/*
 * Shows one category's stories in a list under a coloured title bar, set up from the fragment
 * arguments that onCreate reads. The calls run in order: onAttach takes the host activity as the
 * listener, onCreate reads the arguments, and onCreateView builds the title and a fresh adapter.
 * Then onResume asks the presenter for page 1 while the adapter is empty, and the presenter
 * answers through onLoaddataComplete. Tapping a story either resumes reading, when its id matches
 * the last clicked id saved in SPUtils, or opens the introduction screen with the cover's screen
 * position and size. Tapping the title asks the host to open the types page.
 */
package com.valnorel.mobile.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView

import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.HomeDataAdapter
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.mvpview.IOtherStoryView
import com.valnorel.mobile.presenters.OtherStoryPresenter
import com.valnorel.mobile.ui.ReadStoryActivity
import com.valnorel.mobile.ui.StoryIntroduceActivity
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.views.ColorTextView


class OtherStoryFragment : BaseFragment<IOtherStoryView, OtherStoryPresenter>(), IOtherStoryView,View.OnClickListener {

    /**
     * Filled by createPresenter; onResume reaches it with a safe call, so while it is null no load
     * is requested.
     */
    override var presenter: OtherStoryPresenter? = null

    /**
     * Replaced with a new, empty adapter each time initView runs, which happens inside
     * onCreateView before onResume reads it.
     */
    private var adapter: HomeDataAdapter? = null

    fun getAdapter(): HomeDataAdapter? {
        return adapter
    }

    fun setAdapter(adapter: HomeDataAdapter?) {
        this.adapter = adapter

    }

    private var categoryId:Int = 0

    fun getCategoryId():Int = categoryId

    fun setCategoryId(id:Int) {
        categoryId = id
    }

    private var title: String? = null

    fun getTitle(): String? {
        return title
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * Read in initView as a colour resource id and resolved through resources.
     */
    private var bgcolor: Int = 0

    fun getBgcolor(): Int {
        return bgcolor
    }

    fun setBgcolor(bgcolor: Int) {
        this.bgcolor = bgcolor
    }

    /**
     * Applied in initView as a colour value directly, with no resource lookup.
     */
    private var textcolor:Int = 0

    fun getTextcolor():Int = textcolor

    fun setTextcolor(textcolor:Int) {
        this.textcolor = textcolor
    }

    /**
     * Starts at 1, and within this class only setPage changes it, so onResume requests page 1
     * unless a caller sets another.
     */
    private var page: Int = 1

    fun getPage(): Int {
        return page
    }

    fun setPage(page: Int) {
        this.page = page
    }

    /**
     * Page size passed with every load request: page 1 asks for 12 stories.
     */
    private val SIZE: Int = 12

    fun getSIZE(): Int {
        return SIZE
    }

    internal var listener:PageopenListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        // The hosting activity receives the "open types page" callback
        if (listener==null) {
            listener = activity as PageopenListener?
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getParams()
    }

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        val view : View = LayoutInflater.from(parent?.context).inflate(R.layout.othercategoryview,parent,false)
        initView(view)
        return view
    }

    fun getParams() {
        // Bundle getters fall back to 0 for a missing int and null for a missing string, so absent
        // arguments give category 0 and no title.
        categoryId = arguments.getInt("categoryId")
        title = arguments.getString("title")
        bgcolor = arguments.getInt("bgcolor")
        textcolor = arguments.getInt("textcolor")
    }

    private fun initView(view: View) {
        val titletxt: ColorTextView = view.findViewById(R.id.ct_title) as ColorTextView
        val listview: ListView = view.findViewById(R.id.lv_content) as ListView
        titletxt.setOnClickListener(this)

        titletxt.visibility = View.VISIBLE
        titletxt.text = title
        titletxt.setBackgroundColor(resources.getColor(bgcolor))
        titletxt.setTextColor(textcolor)

        adapter = HomeDataAdapter()
        adapter?.setOnItemClickListener(object : HomeDataAdapter.OnItemClickListener {
            override fun onItemClick(imageView: ImageView?, story: Story) {
                // SPUtils returns the given default, 0, when nothing is saved, so the resume
                // branch is taken only when a stored id equals this story's id.
                val laststoryId = SPUtils[SPUtils.LAST_CLICK_STORY_ID, 0] as Int
                if (laststoryId == story.id) {
                    // Same story as last time: resume reading where the user left off
                    val lastchapterid = SPUtils[SPUtils.LAST_CHAPTER_ID, 0] as Int
                    val lastposition = SPUtils[SPUtils.LAST_POSITION,0] as Int
                    // The saved episode, default 1, is passed to the reader under the key
                    // curIndex.
                    val lastepisode = SPUtils[SPUtils.LAST_STORY_EPISODE,1] as Int

                    val intent = Intent(HookedApplication.getInstance(), ReadStoryActivity::class.java)
                    intent.putExtra("story", story)
                    intent.putExtra("laststoryname",story.title)
                    intent.putExtra("lastchapterid",lastchapterid)
                    intent.putExtra("lastposition",lastposition)
                    intent.putExtra("curIndex",lastepisode)
                    startActivity(intent)

                } else {

                    val intent = Intent(HookedApplication.getInstance(), StoryIntroduceActivity::class.java)
                    intent.putExtra("story", story)
                    // Filled with the cover's screen x and y; if imageView is null, the call is
                    // skipped and both stay 0.
                    val location = IntArray(2)
                    imageView?.getLocationOnScreen(location)
                    intent.putExtra("locationX", location[0])
                    intent.putExtra("locationY", location[1])
                    intent.putExtra("width", imageView?.width)
                    intent.putExtra("height", imageView?.height)
                    intent.putExtra("from", Const.FROM_CATEGORY)
                    startActivity(intent)

                    // Passing 0 for both animations turns off the default transition into the
                    // introduction screen.
                    activity.overridePendingTransition(0, 0)

                }
            }

        })
        listview.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Loads only while the list is empty, so coming back to a fragment whose view still holds
        // loaded data does not request it again.
        if (adapter!!.isEmpty) {
            presenter?.loadOtherStory(categoryId, page, SIZE)
        }
    }

    override fun onClick(view: View?) {
        listener?.enterTypespage()
    }

    override fun createPresenter(): OtherStoryPresenter {
        presenter = OtherStoryPresenter()
        return presenter as OtherStoryPresenter
    }

    override fun onLoaddataComplete(list: ArrayList<ArrayList<Story>>) {
        // Replaces the adapter's whole list with the result, without appending, then redraws the
        // ListView.
        adapter?.list = list
        adapter?.notifyDataSetChanged()

    }

}
