/*
 * Lists story categories over a blurred background image and turns a tapped row into a screen
 * change. The category JSON is read from Const.CATEGORY, or from preferences when that is empty,
 * and handed to TypesAdapter. Tapping the last row does nothing, and tapping the second-to-last
 * opens search. Row 0 puts a HomeFragment into MainActivity's container, and any other row puts in
 * an OtherStoryFragment with that category's id, name and colors, then closes this activity.
 * Fragments are swapped through the MainActivity instance held by UIHelper, not through this
 * activity.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.percent.PercentFrameLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.alibaba.fastjson.JSONArray
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.TypesAdapter
import com.valnorel.mobile.beans.Category
import com.valnorel.mobile.fragments.HomeFragment
import com.valnorel.mobile.fragments.OtherStoryFragment
import com.valnorel.mobile.util.BlurUtil
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.UIHelper
import android.view.View

class TypesActivity:AppCompatActivity(){
    var bmp: Bitmap? = null
    /**
     * Indexed by adapter position together with textcolors. Both hold eight entries, which repeat
     * past index 7.
     */
    val bgcolors = listOf(R.color.itemcolor1,R.color.itemcolor2,R.color.itemcolor3,R.color.itemcolor4, R.color.itemcolor5,
    R.color.itemcolor6,R.color.itemcolor7,R.color.itemcolor8)
    val textcolors = listOf(Color.WHITE,Color.WHITE,Color.BLACK,Color.BLACK,Color.BLACK,Color
            .WHITE,Color.BLACK,Color.WHITE)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.typeview)
        initBgimage()
        getCategory()
    }

    fun initBgimage() {
        // Uses a bitmap blurred and stored elsewhere; without one, the container gets a solid
        // bgcolor.
        val bitmap = BlurUtil.bitmap


        if (bitmap == null){
            (findViewById(R.id.container) as PercentFrameLayout).setBackgroundColor(resources.getColor(R.color.bgcolor))
        }
        else{
            (findViewById(R.id.bgimg) as ImageView).setImageBitmap(bitmap)
        }

    }

    override fun onResume() {
        super.onResume()

    }

    fun getCategory() {
        var categoryjson = Const.CATEGORY
        // Const.CATEGORY is the in-memory copy; the stored preference string is the fallback.
        if(Const.CATEGORY.isEmpty()){
            categoryjson = SPUtils.get(SPUtils.CATEGORY, "") as String
        }
        val categories = JSONArray.parseArray(categoryjson, Category::class.java)
        val adapter = TypesAdapter(categories)
        (findViewById(R.id.recyclerview) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.recyclerview) as RecyclerView).adapter = adapter
        adapter.setOnRecyclerviewItemClickListener(object :TypesAdapter.OnRecyclerviewItemClickListener{
            override fun onItemClick(position: Int) {
                // Positions are checked from the end, so the last two rows are fixed actions
                // whatever the number of categories.
                if(position==adapter.getItemCount() - 1){




                }else if(position==adapter.getItemCount() - 2){
                    val searchintent = Intent(HookedApplication.getInstance(), SearchActivity::class.java)
                    startActivity(searchintent)
                    // Search slides up from the bottom while this screen gets no exit animation.
                    overridePendingTransition(R.anim.bottom_up, R.anim.anim_no)

                }else if(position == 0){

                    val homeFragment = HomeFragment()
                    val mainActivity = UIHelper.getInstance() as MainActivity
                    val fm = mainActivity.supportFragmentManager
                    // MainActivity sits behind this one and may already have saved its state,
                    // where a plain commit would throw.
                    fm.beginTransaction().replace(R.id.container,homeFragment).commitAllowingStateLoss()
                    finish()

                }else{

                    val otherStoryFragment = OtherStoryFragment()
                    val bundle = Bundle()
                    bundle.putInt("categoryId",adapter.items.get(position).id)
                    bundle.putString("title",adapter.items.get(position).name)
                    // The colors wrap by position. For example, with 12 rows, position 8 gives 8 %
                    // 8 = 0, so it gets itemcolor1 with white text.
                    bundle.putInt("bgcolor",bgcolors.get(position % bgcolors.size))
                    bundle.putInt("textcolor",textcolors.get(position % textcolors.size))

                    otherStoryFragment.arguments = bundle
                    val mainActivity = UIHelper.getInstance() as MainActivity
                    val fm = mainActivity.supportFragmentManager
                    fm.beginTransaction().replace(R.id.container,otherStoryFragment).commitAllowingStateLoss()
                    finish()
                }
            }



        })

    }
    override fun onDestroy() {
        super.onDestroy()
        // Frees the bitmap's pixels only if it is still unrecycled, then drops the reference.
        bmp?.apply {
            if (!isRecycled){
                recycle()
                bmp = null
            }

        }
    }

    /**
     * The View parameter fits the android:onClick signature; this closes the screen without
     * changing fragments.
     */
    fun dismiss(view: View) {
        finish()

    }
}
