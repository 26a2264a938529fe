/*
 * Shows the settings screen: a toolbar whose left button closes it, a seek bar for a stored speed,
 * and a list of notice toggles. The seek bar is seeded from the stored speed with progress = (3550
 * - speed) / 35. When the thumb is released, the inverse speed = 3550 - progress * 35 is written
 * back, but only if the progress changed. The notice rows come from a string array resource, and
 * each toggle change only shows a toast.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.SeekBar

import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.NoticeSettingAdapter
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil
import com.valnorel.mobile.views.MyListView
import com.valnorel.mobile.views.MyToolbar

/**
 * 编辑设置 视图
 */
class EditSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editsettingview)
        initView()
    }


    /**
     * Must run after setContentView, because every findViewById here looks up views in the loaded
     * editsettingview layout.
     */
    fun initView() {
        findViewById<MyToolbar>(R.id.toolbar).setOnLeftBtnclickListener(object : MyToolbar.OnLeftBtnclickListener {
            override fun leftClick() {
                finish()
            }
        })

        var speed = SPUtils[SPUtils.SPEED, 1500] as Int
        // Integer division truncates, so the default 1500 gives 2050 / 35 = 58. Larger stored
        // speeds give smaller progress, and 3550 maps to 0.
        var progress = (3550 - speed) / 35
        findViewById<SeekBar>(R.id.speedseekbar).setProgress(progress)
        findViewById<SeekBar>(R.id.speedseekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                var lastprogress = seekBar.getProgress()
                // This is the inverse of the mapping above. Progress 58 maps to 3550 - 58 * 35 =
                // 1520, not 1500, so a thumb released where it was stores nothing.
                val speed = (3550 - lastprogress * 35)
                // progress is the local var captured from initView, not the callback parameter of
                // onProgressChanged.
                if (lastprogress != progress) SPUtils.put(SPUtils.SPEED, speed)
                // Saving the released position makes the next release compare against the last
                // stored value, not the value the screen opened with.
                progress = lastprogress
            }
        })



        val list = resources.getStringArray(R.array.noticearr)
        val adapter = NoticeSettingAdapter(list)
        adapter.setOnCheckedStateChangeListener(object : NoticeSettingAdapter.OnCheckedStateChangeListener {
            override fun onStateChange(position: Int, isChecked: Boolean) {
                // The toast shows the row index and the new checked state, for example
                // "position2state:true".
                ToastUtil.toast("position" + position + "state:" + isChecked)
            }
        })

        findViewById<MyListView>(R.id.listview).adapter = adapter

    }


}
