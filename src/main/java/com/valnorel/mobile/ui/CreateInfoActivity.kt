/*
 * Profile form screen: the back icon closes it, and save opens a bottom-styled TipDialog instead
 * of submitting anything.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView
import com.valnorel.mobile.R
import com.valnorel.mobile.views.TipDialog

class CreateInfoActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editinfoview)

        // Runs before the save listener is attached, so the back handler is ready first.
        initView()

        (findViewById(R.id.save) as TextView).setOnClickListener({
            // A new dialog is made on each tap, so repeated taps can stack dialogs.
            var tipDialog = TipDialog(this, R.style.DialogStyleBottom)
            tipDialog.show()
        })
    }

    fun initView(){
        (findViewById(R.id.back) as ImageView).setOnClickListener({ finish() })
    }
}
