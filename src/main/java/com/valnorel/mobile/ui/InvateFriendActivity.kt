/*
 * Screen that inflates the invatefriendview layout on creation and wires no listeners or other
 * behavior.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.valnorel.mobile.R

/**
 * 邀请好友 视图
 */
class InvateFriendActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invatefriendview)
    }
}
