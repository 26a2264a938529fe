/*
 * Registration screen. The toolbar's navigation button closes it, and the keyboard is closed by
 * passing the phone field to KeyboardUtil.closeKeybord on every pause.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.valnorel.mobile.R

class RegisterActivity:AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.registerview)
        initView()
    }

    fun initView() {
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }
    override fun onPause() {
        super.onPause()
        KeyboardUtil.closeKeybord(findViewById<TextInputEditText>(R.id.phoneEdit))
    }
    /**
     * Ignores its view argument and always acts on the phone field.
     */
    fun hideKeyboard(view: View){
        KeyboardUtil.closeKeybord(findViewById<TextInputEditText>(R.id.phoneEdit))
    }
}
