/*
 * Profile editing screen. When the login flag is set, it prefills the form from the UserInfo JSON
 * stored in SPUtils, URL-decoding the text fields. It loads the avatar from Const.IMGURL_SMALL.
 * Tapping the photo or edit opens PhotoSelectActivity for a result. The returned local path is
 * shown at once and kept in photopath. Save builds a UserInfo from the four fields and that path
 * and hands it to EditInfoPresenter. The presenter answers through onSuccess, onEmailError or
 * onFailed.
 */
package com.valnorel.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.beans.UserInfo
import com.valnorel.mobile.mvpview.IEditInfoView
import com.valnorel.mobile.presenters.EditInfoPresenter
import com.valnorel.mobile.util.Const
import com.valnorel.mobile.util.GlideCircleTransform
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.ToastUtil
import java.io.File
import java.net.URLDecoder

class EditInfoActivity : BaseActivity<IEditInfoView,EditInfoPresenter>(),IEditInfoView,View.OnClickListener{

    /**
     * Filled only by onActivityResult. It is null until a picture is chosen.
     */
    var photopath: String? = null
    /**
     * Separate from BaseActivity's private field. createPresenter fills both with the same
     * instance.
     */
    var presenter:EditInfoPresenter?=null

    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    val SELECT_USER_ICON = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate creates and attaches the presenter before the layout is set.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editinfoview)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun initView(){
        (findViewById(R.id.back) as ImageView).setOnClickListener(this)
        (findViewById(R.id.save) as TextView).setOnClickListener(this)
        (findViewById(R.id.edit) as TextView).setOnClickListener(this)
        (findViewById(R.id.photo) as ImageView).setOnClickListener(this)
        showUserinfo()
    }

    fun showUserinfo(){
        // Defaults to false when never stored, which leaves every field blank.
        var haslogin = SPUtils.get(SPUtils.LOGINSTATE, false) as Boolean
        if (haslogin) {
            var json = SPUtils.get(SPUtils.USERINFO, "") as String
            if (!TextUtils.isEmpty(json)) {
                var userinfo = JSON.parseObject(json,UserInfo::class.java)

                // The nickname field is left untouched when the stored nickname is empty.
                if(!TextUtils.isEmpty(userinfo.nickname)){
                    (findViewById(R.id.nicknameEdit) as EditText).setText(URLDecoder.decode(userinfo.nickname))
                }

                // Falls back to the mobile number when no name is stored.
                if(TextUtils.isEmpty(userinfo.name)){
                    (findViewById(R.id.nameEdit) as EditText).setText(userinfo.mobile)
                }else {
                    (findViewById(R.id.nameEdit) as EditText).setText(try { URLDecoder.decode(userinfo.name) } catch (e: IllegalArgumentException) { userinfo.name })
                }

                (findViewById(R.id.emailEdit) as EditText).setText(URLDecoder.decode(userinfo.email))
                (findViewById(R.id.signEdit) as EditText).setText(URLDecoder.decode(userinfo.sign))
                // Skipping both the memory and disk caches makes Glide fetch the photo again, so a
                // newly uploaded avatar at the same path is not served stale. On failure,
                // loginicon2 is shown.
                Glide.with(HookedApplication.instance).load(Const.IMGURL_SMALL+userinfo.photo).error(R.mipmap.loginicon2).transform(GlideCircleTransform(this)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById(R.id.photo) as ImageView)
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.back->{
                finish()
            }
            R.id.save->{
                // Sent as typed, with no decoding or trimming here.
                var name = (findViewById(R.id.nameEdit) as EditText).text.toString()
                var nickname = (findViewById(R.id.nicknameEdit) as EditText).text.toString()
                var email = (findViewById(R.id.emailEdit) as EditText).text.toString()
                var sign = (findViewById(R.id.signEdit) as EditText).text.toString()

                var user = UserInfo()
                user.name = name
                user.nickname = nickname
                user.email = email
                user.sign = sign
                // An empty string is sent when no new photo was picked in this session.
                user.photo = photopath?:""

                // Guards the call. The field is already set by createPresenter during onCreate.
                if(presenter!=null){
                    presenter!!.updateInfo(user)
                }
            }
            // Both views open the same picker under SELECT_USER_ICON.
            R.id.photo, R.id.edit->{
                var intent = Intent(this,PhotoSelectActivity::class.java)
                startActivityForResult(intent,SELECT_USER_ICON)
            }
        }
    }

    override fun createPresenter(): EditInfoPresenter {
        // Stored in the subclass field so onClick can reach the presenter.
        presenter = EditInfoPresenter()
        return presenter as EditInfoPresenter
    }


    override fun onFailed() {

    }

    /**
     * Shows the success toast and then closes the screen.
     */
    override fun onSuccess() {
        ToastUtil.toast("上传成功")
        finish()
    }

    /**
     * Focusing the email field first puts the error bubble on it.
     */
    override fun onEmailError() {

        (findViewById(R.id.emailEdit) as EditText).requestFocus()
        (findViewById(R.id.emailEdit) as EditText).error = getString(R.string.emailerror)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks, or replies to other requests, leave photopath unchanged.
        if (requestCode == SELECT_USER_ICON && resultCode == Activity.RESULT_OK){
            // The picker returns a local file path under "imgurl". That path is later sent as
            // user.photo.
            photopath = data?.getStringExtra("imgurl")

            var uri = Uri.fromFile(File(photopath))

            // Shows the chosen file at once, without caching, before anything is uploaded.
            Glide.with(HookedApplication.instance).load(uri).crossFade().transform(GlideCircleTransform(this)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById(R.id.photo) as ImageView)

        }
    }

}
