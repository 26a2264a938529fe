/*
 * Landing screen that routes clicks by view id. The login button opens LoginActivity1, the
 * register button opens RegisterActivity, and a click whose id is closeimg finishes the activity.
 * initView registers this activity as the click listener of only the login and register buttons.
 */
package com.valnorel.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.valnorel.mobile.R

/**
 * 引导 登陆 视图
 */
class GuideLoginActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guideloginview)
        initView()
    }


    fun initView() {
        findViewById<TextView>(R.id.loginbtn).setOnClickListener(this)
        findViewById<TextView>(R.id.registerbtn).setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        // view is nullable, so a null view yields a null id, matches no branch, and does nothing.
        when (view?.id) {
            R.id.loginbtn -> {
                val intent = Intent(this, LoginActivity1::class.java)
                startActivity(intent)
            }

            R.id.registerbtn -> {
                val intent = Intent(this, RegisterActivity::class.java)
                startActivity(intent)
            }
            R.id.closeimg -> {
                finish()
            }

        }
    }


}
