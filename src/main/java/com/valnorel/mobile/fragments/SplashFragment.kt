/*
 * Splash screen that waits 700 ms and then moves on to the timer screen, the reader or the home
 * list, depending on saved state. jump2Where reads the first-run flag and TimerActivity.lefttime
 * and picks one jump method. Each jump method stores its RxJava timer in subscription, which
 * onPause cancels. The timer and reader paths start an activity and finish the host, while the
 * home path swaps this fragment for HomeFragment inside the host. onDestroy casts the host to
 * MainActivity to show its float button.
 */
package com.valnorel.mobile.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.Story
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryHistoryEntity
import com.valnorel.mobile.db.StoryHistoryEntityDao
import com.valnorel.mobile.ui.MainActivity
import com.valnorel.mobile.ui.ReadStoryActivity
import com.valnorel.mobile.ui.TimerActivity
import com.valnorel.mobile.util.SPUtils

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class SplashFragment : Fragment() {
    /**
     * Holds only the latest pending delay; each jump overwrites it.
     */
    var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {

        return LayoutInflater.from(parent?.context).inflate(R.layout.splashview, parent, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; onPause cancels the delayed jump still pending, so one runs.
        jump2Where()
    }

    override fun onPause() {
        super.onPause()
        subscription?.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as MainActivity).showFloatButton()

    }


    // Picks the next screen: a running timer wins, otherwise reading or home
    fun jump2Where() {
        val isfirst: Boolean = SPUtils[SPUtils.FIRST, true] as Boolean
        val lefttime = TimerActivity.lefttime

        // Example: not first run, no timer, no saved story id goes home. On first run the home
        // screen is never chosen, so with no timer the reader opens even when nothing has been
        // saved.
        if (!isfirst) {
            if (lefttime > 0) {
                jump2Timepage(lefttime)
            } else {
                // Checks only that the key exists, not what value it holds.
                val hasRead = SPUtils.contains(SPUtils.LAST_CLICK_STORY_ID)
                if (hasRead) {
                    jump2Readpage()
                } else {
                    jump2Homepage()
                }
            }

        } else {
            if (lefttime > 0) {
                jump2Timepage(lefttime)
            } else {
                jump2Readpage()
            }
        }
    }

    fun jump2Timepage(lefttime: Long) {
        // The timer emits once after 700 ms, and observeOn moves the work to the main thread,
        // where starting activities and finishing must happen.
        subscription = Observable.timer(700, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            val intent = Intent(HookedApplication.getInstance(), TimerActivity::class.java)
            intent.putExtra("lefttime", lefttime)
            startActivity(intent)
            // Finishing the host keeps the back button from returning to the splash.
            activity.finish()
        }
    }

    fun jump2Homepage() {
        subscription = Observable.timer(700, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // onPause cancels the delay, so the fragment is still attached when it ends; a
            // state-loss commit avoids an exception after state is saved.
            if (activity != null) {
                activity.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.anim_no, R.anim.fade_out_500).replace(R.id.container, HomeFragment()).commitAllowingStateLoss()
            }
        }
    }

    fun jump2Readpage() {
        subscription = Observable.timer(700, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            val laststoryid: Int = SPUtils[SPUtils.LAST_CLICK_STORY_ID, 0] as Int
            val lastchapterid: Int = SPUtils[SPUtils.LAST_CHAPTER_ID, 0] as Int
            var lastposition: Int = SPUtils[SPUtils.LAST_POSITION, 0] as Int
            val lastepisode: Int = SPUtils[SPUtils.LAST_STORY_EPISODE, 1] as Int
            val laststoryname:String = SPUtils[SPUtils.LAST_STORYNAME,""] as String
            // A position of 0, saved or defaulted, is sent as 1; with nothing saved, the reader
            // gets story 0, chapter 0, position 1 and episode 1.
            if (lastposition == 0) {
                lastposition = 1
            }
            val intent = Intent(HookedApplication.getInstance(), ReadStoryActivity::class.java)
            val story = Story()
            val dao = DbHelper.dao.storyHistoryEntityDao
            // Matches the history row on both story id and chapter id; unique gives null when no
            // row matches, and then title, author and cover stay null.
            val storyHistoryEntity: StoryHistoryEntity? = dao.queryBuilder().where(StoryHistoryEntityDao.Properties.Id.eq(laststoryid),StoryHistoryEntityDao.Properties.Lastchapterid.eq(lastchapterid)).unique()
            story.id = laststoryid
            story.title = storyHistoryEntity?.title
            story.author = storyHistoryEntity?.author
            story.cover = storyHistoryEntity?.cover
            intent.putExtra("story", story)
            intent.putExtra("lastchapterid", lastchapterid)
            intent.putExtra("lastposition", lastposition)
            intent.putExtra("curIndex", lastepisode)
            intent.putExtra("laststoryname",laststoryname)
            startActivity(intent)
            activity.finish()
        }
    }

}
