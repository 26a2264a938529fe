/*
 * Prompt screen offering to create a profile. It shows the app icon cropped to a circle. Its
 * single click handler closes the screen on cancel, or opens CreateInfoActivity on create. The
 * guide stays on the back stack under the form.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.util.GlideCircleTransform

class CreateInfoGuideActivity : AppCompatActivity(),View.OnClickListener{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.createinfoguideview)
        initView()
    }

    fun initView(){
        // Uses the application instance as Glide's context, while the circle transform gets this
        // activity.
        Glide.with(HookedApplication.instance).load(R.mipmap.ic_launcher).transform(GlideCircleTransform(this)).into(findViewById(R.id.userimg) as ImageView)

        (findViewById(R.id.cancel) as TextView).setOnClickListener(this)
        (findViewById(R.id.createbtn) as Button).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Other view ids, and a null view, fall through and do nothing.
        when(v?.id){
            R.id.cancel ->{
                finish()
            }
            R.id.createbtn ->{
                // Started without finish(), so pressing back from the form returns here.
                var intent = Intent(this,CreateInfoActivity::class.java)
                startActivity(intent)
            }
        }
    }
}
