/*
 * Shows a countdown screen that, when it runs out, sends the user back to the reading screen, and
 * offers a share that can end it early. The starting seconds come from the intent in init(), and
 * startCountDown() drives a CountDownTimer that updates the label each second. SPUtils holds the
 * state shared with the rest of the app: COUNTDOWN is true while the timer runs and false once it
 * finishes or a share succeeds, and STARTTIME feeds the companion's time-left calculation. The
 * reading screen is rebuilt from the last-read values stored in SPUtils.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.StringUtil
import com.valnorel.mobile.util.ToastUtil
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import rx.Observable
import java.util.concurrent.TimeUnit

class TimerActivity:AppCompatActivity(){
    /**
     * Seconds this screen counts down from, set by init() before onCreate starts the timer. Inside
     * the class this name refers to this property, not the companion's getter.
     */
    var lefttime:Long = 0
    companion object {
        var totalseconds:Long = 55
        //s
        val lefttime: Long
            get() {
                // An empty STARTTIME means no countdown was ever started, or a successful share
                // cleared it, so the answer is 0.
                val date = SPUtils.get(SPUtils.STARTTIME, "") as String
                var lefttime: Long = 0
                if (TextUtils.isEmpty(date)) {
                    return lefttime
                }
                //刚开始的时间
                val curtime = DateUtil.getCurrentDate()
                val starttime = DateUtil.parse2Date(date)
                // The difference is divided by 1000 and taken from totalseconds. For example, a
                // start 20 seconds ago leaves 55 - 20 = 35, and a start 70 seconds ago gives -15.
                lefttime = totalseconds - DateUtil.differ(curtime, starttime) / 1000
                // Negative results are clamped to 0, and COUNTDOWN is cleared so other code sees
                // the wait as over.
                if (lefttime <= 0) {
                    lefttime = 0
                    SPUtils.put(SPUtils.COUNTDOWN, false)

                }
                return lefttime
            }
    }


    var story:Story? = null



    /**
     * Stays -1 when neither the intent nor the preferences supply a chapter.
     */
    var chapterId = -1


    var timer:CountDownTimer ?= null

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.timerview)
        init()
        startCountDown(lefttime)
    }

    fun init() {
        (findViewById(R.id.cat) as ImageView).setImageResource(R.mipmap.cat)
        // Falls back to the full 55 seconds when the caller passes no "lefttime".
        lefttime = intent.getLongExtra("lefttime", totalseconds)
        story = intent.getParcelableExtra<Story>("story")
        chapterId = intent.getIntExtra("share_chapterId", -1)

        if (chapterId == -1) {
            chapterId = SPUtils.get(SPUtils.SHARE_CHAPTERID, -1) as Int
        }
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onDestroy() {
        super.onDestroy()
        if (timer != null){
            timer?.cancel()
            timer = null
        }
    }
    fun startCountDown(totalseconds:Long) {
        // Converts seconds to milliseconds with a one-second tick. For example, 35 gives a 35000
        // ms timer with about 35 label updates.
        timer = object : CountDownTimer(totalseconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                (findViewById(R.id.lefttimie) as TextView).text = StringUtil.showTime(millisUntilFinished / 1000)
            }

            override fun onFinish() {

                (findViewById(R.id.lefttimie) as TextView).text = "00:00"
                SPUtils.put(SPUtils.COUNTDOWN, false)
                // Waits 500 ms so "00:00" stays visible. It then opens the reader, drops the
                // stored share chapter and closes this screen.
                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe {
                    jump2Readpage()
                    SPUtils.remove(SPUtils.SHARE_CHAPTERID)
                    finish()
                }
            }
        }
        timer?.start()

        // Set after start(); only onFinish or a successful share clear it again.
        SPUtils.put(SPUtils.COUNTDOWN, true)

    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when(keyCode){
            KeyEvent.KEYCODE_BACK ->{
                jump2Readpage()

                finish()
            }

        }

        return super.onKeyDown(keyCode, event)
    }

    /*
            跳转至阅读页面
             */
    fun jump2Readpage() {
        // Rebuilds the reader's position from stored values, defaulting to position 0, chapter 0,
        // an empty name and episode 1.
        val lastposition = SPUtils.get(SPUtils.LAST_POSITION, 0) as Int
        val storyname = SPUtils.get(SPUtils.LAST_STORYNAME, "") as String
        val lastchapterid = SPUtils.get(SPUtils.LAST_CHAPTER_ID, 0) as Int
        val intent = Intent(HookedApplication.getInstance(), ReadStoryActivity::class.java)
        intent.putExtra("laststoryname", storyname)
        intent.putExtra("lastchapterid", lastchapterid)
        intent.putExtra("lastposition", lastposition)
        intent.putExtra("story", story)
        intent.putExtra("curIndex", SPUtils.get(SPUtils.LAST_STORY_EPISODE, 1) as Int)
        startActivity(intent)
    }
    fun dismiss(view: View) {
        jump2Readpage()
        finish()
    }

    fun share(view: View) {
        val image = UMImage(this,R.mipmap.logo)
        // The chapter id is appended directly, so -1 ends up in the URL when no chapter was found.
        val web = UMWeb(Const.SHARE_URL + chapterId)
        // Falls back to a fixed title when story or its title is null.
        var title = if(story?.title==null) "短说阅读分享" else story?.title
        web.setTitle(title)
        web.setThumb(image)
        web.setDescription(story?.introduction)
        ShareAction(this).withText("短说阅读分享").setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener).withMedia(web).open()
    }

    private val umShareListener = object : UMShareListener {
        override fun onStart(platform: SHARE_MEDIA) {

        }

        override fun onResult(platform: SHARE_MEDIA) {
            ToastUtil.toast("${StringUtil.convert2Name(platform)}分享成功啦")
            // A successful share removes STARTTIME, so the companion getter returns 0 from then
            // on. This screen then closes after 500 ms without opening the reader.
            SPUtils.remove(SPUtils.STARTTIME)
            SPUtils.put(SPUtils.COUNTDOWN, false)
            Observable.timer(500, TimeUnit.MILLISECONDS).subscribe {
                finish()
            }
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable?) {
            ToastUtil.toast("${StringUtil.convert2Name(platform)}分享失败啦")

        }

        override fun onCancel(platform: SHARE_MEDIA) {
            ToastUtil.toast("${StringUtil.convert2Name(platform)}分享取消了")

        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to the share SDK, which needs it to call umShareListener after
        // control comes back from the sharing app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

}
