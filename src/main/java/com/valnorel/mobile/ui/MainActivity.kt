/*
 * Hosts the app's main fragment container, a floating round user-avatar button, a background fetch
 * of story categories and a delayed app-update check. onCreate runs initConst before initView
 * because init reads the launch source and showUserIcon reads the screen width, both of which
 * initConst sets. The fragment chosen depends on network availability and the "from" extra.
 * onResume hides or shows the floating button to match the fragment. The EventBus registration
 * made in initConst is undone in onDestroy. Events delivered in between refresh the avatar through
 * handleUserInfoEvent. The presenter field is filled by createPresenter and used for both checking
 * and downloading updates.
 */
package com.valnorel.mobile.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.UserInfo
import com.valnorel.mobile.beans.UserInfoEvent
import com.valnorel.mobile.fragments.HomeFragment
import com.valnorel.mobile.fragments.PageopenListener
import com.valnorel.mobile.fragments.SplashFragment
import com.valnorel.mobile.mvpview.IHomepageView
import com.valnorel.mobile.presenters.UpdatePresenter
import com.valnorel.mobile.util.ApiServiceUtil
import com.valnorel.mobile.util.BlurUtil
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.GlideCircleTransform
import com.valnorel.mobile.util.NetworkUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.UIHelper

import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.Subscriber

class MainActivity : BaseActivity<IHomepageView, UpdatePresenter>(), IHomepageView, PageopenListener {
    /**
     * Guards the update check so it is scheduled once per activity instance, not on every resume.
     */
    var haschecked = false
    var presenter: UpdatePresenter? = null
    var from = -1//记录MainActivity的启动源:-1-通过开屏界面进入的
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initConst()
        initView()
        getStoryCategory()
    }

    override fun onResume() {
        super.onResume()
        if (!haschecked) {
            haschecked = true
            //延迟3秒
            Observable.timer(3, TimeUnit.SECONDS).subscribe({
                presenter?.checkUpdate()
            })
        }
        //开屏页面显示时隐藏悬浮按钮
        val frag = supportFragmentManager.findFragmentById(R.id.container)
        // The button is hidden both while SplashFragment is showing and when the container is
        // empty, as after the no-network dialog. It is visible for any other fragment.
        if (frag != null) {
            if (frag is SplashFragment) {
                findViewById<View>(R.id.floatbtnlayout).visibility = View.GONE
            } else {
                findViewById<View>(R.id.floatbtnlayout).visibility = View.VISIBLE
            }
        } else {
            findViewById<View>(R.id.floatbtnlayout).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SPUtils.remove(SPUtils.LAST_CLICK_STORY_ID)//清除上次点击的故事id
       EventBus.getDefault().unregister(this)
    }

    //获取首页故事分类
    fun getStoryCategory() {
        // Parses the response body, takes result.category as a raw string, and keeps it both in
        // Const for this run and in SPUtils for later runs. onError ignores failures, so the
        // previous values stay.
        var service = ApiServiceUtil.getService()
        var call = service.getStorycategory()
        var subscriber: Subscriber<ResponseBody> = object : Subscriber<ResponseBody>() {
            override fun onError(e: Throwable?) {

            }

            override fun onCompleted() {
            }

            override fun onNext(t: ResponseBody?) {
                var json = t?.string().toString()
                json = JSON.parseObject(json).getJSONObject("result").getString("category")
                Const.CATEGORY = json
                SPUtils.put(SPUtils.CATEGORY, json)
            }
        }
        ApiServiceUtil.execute(call, subscriber)
    }

    private fun initConst() {
        UIHelper.init(this)
        // The display size is cached in Const before initView, because showUserIcon derives the
        // avatar size from screenWidth.
        var wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        Const.screenWidth = wm.defaultDisplay.width
        Const.screenHeight = wm.defaultDisplay.height
        // When the extra is absent, the value falls back to -1, which selects SplashFragment in
        // init.
        from = intent.getIntExtra("from", -1)
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        init()
    }

    private fun init() {
        // Without a network, a non-cancelable dialog offers only two choices: close finishes the
        // activity, and reload calls init again to retry the check.
        var isConnect = NetworkUtil.isNetAvailable()
        if (isConnect) {//网络可用
            var fm = supportFragmentManager
            var ts = fm.beginTransaction()
            if (from == -1) {//通过开屏界面进入的
                ts.add(R.id.container, SplashFragment())
            } else {
                ts.add(R.id.container, HomeFragment())
            }
            ts.commit()
        } else {//网络不可用
            AlertDialog.Builder(this, R.style.MeterialDialogStyle)
                    .setTitle(getString(R.string.net_dialog_title))
                    .setMessage(getString(R.string.net_dialog_message))
                    .setPositiveButton(getString(R.string.close), { dialogInterface, which ->
                        finish()
                    })
                    .setNegativeButton(getString(R.string.reload), { dialogInterface, which ->
                        init()
                    })
                    .setCancelable(false).create().show()
        }
        // Runs whether or not the network check passed, and again on each reload, so the avatar
        // loads even behind the dialog.
        showUserIcon()
    }

    fun showUserIcon() {
        var haslogin = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        //获取指定大小
        var imgwidth = (Const.screenWidth * 0.097).toInt()
        var imgheight = imgwidth
        if (haslogin) {
            var json = SPUtils.get(SPUtils.USERINFO, "") as String
            // A logged-in state with no stored user JSON falls back to the default icon, the same
            // as being logged out.
            if (!TextUtils.isEmpty(json)) {
                var user = JSON.parseObject(json, UserInfo::class.java)
                //以头像修改时间作为缓存签名，头像更新后重新加载
                var modifytime = SPUtils.get(SPUtils.ICON_MODIFYTIME, "") as String
                // Uses the application context, so the load is tied to the application's lifecycle
                // rather than this activity's. A failed URL load shows the default icon.
                Glide.with(HookedApplication.getInstance()).load(Const.IMGURL_SMALL + user.photo)
                        .error(R.mipmap.usericon_default)
                        .override(imgwidth, imgheight)
                        .transform(GlideCircleTransform(this))
                        .signature(StringSignature(modifytime))
                        .crossFade()
                        .into(findViewById(R.id.floatbtn) as ImageView)
            } else {
                Glide.with(HookedApplication.getInstance()).load(R.mipmap.usericon_default)
                        .override(imgwidth, imgheight)
                        .transform(GlideCircleTransform(this))
                        .into(findViewById(R.id.floatbtn) as ImageView)
            }
        } else {
            Glide.with(HookedApplication.getInstance()).load(R.mipmap.usericon_default)
                    .override(imgwidth, imgheight)
                    .transform(GlideCircleTransform(this))
                    .into(findViewById(R.id.floatbtn) as ImageView)
        }
    }


    override fun enterTypespage() {
        //截图
        BlurUtil.takeScreenShot(this)
        var intent = Intent(this, TypesActivity::class.java)
        startActivity(intent)
        //注意:overridePendingTransition()这个方法必须在startActivity(intent)下面
        overridePendingTransition(R.anim.left_to_right, R.anim.anim_no)
    }

    fun enterCenterpage(v: View) {
        // The stored login flag alone decides whether the tap opens the login flow or the personal
        // center.
        var haslogin = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        if (!haslogin) {
            var intent = Intent(this, LoginStep1Activity::class.java)
            startActivity(intent)
        } else {
            var intent = Intent(this, PersonCenterActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reverses the hiding done in onResume while the splash page is shown.
     */
    fun showFloatButton() {
        findViewById<View>(R.id.floatbtnlayout).visibility = View.VISIBLE
    }

    override fun createPresenter(): UpdatePresenter {
        // Kept in a field so that onResume and onUpdateApp can reach the same instance that is
        // returned.
        presenter = UpdatePresenter()
        return presenter as UpdatePresenter
    }

    /**
     * The dialog cannot be dismissed with back. The negative button does nothing, and the positive
     * button hands the address to the presenter to download.
     */
    override fun onUpdateApp(address: String) {
        var message = "亲,有版本更新,是否升级?"
        AlertDialog.Builder(this, R.style.MeterialDialogStyle).setTitle("升级提示")
                .setMessage(message)
                .setNegativeButton("否", { dialog, which -> })
                .setPositiveButton("是", { dialoginterface, which ->
                    presenter?.startDownload(address)
                })
                .setCancelable(false)
                .show()
    }

    //接收到分发的对象
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUserInfoEvent(event: UserInfoEvent) {
        // Only UPDATE_PHOTO events reload the avatar. The MAIN thread mode keeps this Glide call
        // on the UI thread.
        if (event.code == UserInfoEvent.UPDATE_PHOTO) {
            showUserIcon()//更新用户头像
        }
    }
}
