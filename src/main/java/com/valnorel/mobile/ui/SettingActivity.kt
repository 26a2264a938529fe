/*
 * Settings screen whose entries come from the settingarr string array. Only the first entry acts:
 * it opens a confirmation dialog that cannot be cancelled, and its positive button calls
 * presenter.loginOut. When LoginoutPresenter reports success through onLoginoutSuccess, the user
 * is sent back to MainActivity with a FROM_LOGINOUT marker and this screen closes. goBack,
 * gotoEditInfo and gotoEidtSetting take a View parameter and open their screens through go2Where.
 */
package com.valnorel.mobile.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.valnorel.mobile.R
import com.valnorel.mobile.mvpview.ILoginoutView
import com.valnorel.mobile.presenters.LoginoutPresenter
import com.valnorel.mobile.util.Const

class SettingActivity:BaseActivity<ILoginoutView, LoginoutPresenter>(), ILoginoutView {
    /**
     * Assigned in createPresenter. The dialog button does nothing while it is null.
     */
    var presenter:LoginoutPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settingview)
        initView()
    }

    private fun initView() {
        setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))
        val arr = resources.getStringArray(R.array.settingarr)
        val adapter = ArrayAdapter(this,R.layout.setting_list_item,arr)
        this.findViewById<ListView>(R.id.listview).adapter = adapter
        this.findViewById<ListView>(R.id.listview).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Any position other than 0 is ignored.
                when(position){
                    // The dialog is not cancelable, so only its two buttons close it, and the
                    // negative button only dismisses it.
                    0 -> AlertDialog.Builder(this@SettingActivity, R.style.MeterialDialogStyle).setTitle(getString(R.string.dialog_title))
                        .setMessage(getString(R.string.loginoutmsg))
                        .setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                presenter?.loginOut()
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                            }
                        })
                        .setCancelable(false)
                        .create().show()
                }
            }
        }
    }
    fun goBack(view: View){
        finish()
    }
    fun gotoEditInfo(view:View){
        go2Where(EditInfoActivity::class.java)
    }
    fun gotoEidtSetting(view:View){
        go2Where(EditSettingActivity::class.java)
    }
    /**
     * Starts the given activity class and keeps this screen in the back stack.
     */
    fun go2Where(cls:Class<*>){
        val intent = Intent(this,cls)
        startActivity(intent)
    }
    override fun createPresenter(): LoginoutPresenter {
        presenter= LoginoutPresenter()
        return presenter as LoginoutPresenter
    }

    override fun onLoginoutSuccess() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, so the
        // user lands on it directly.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("from", Const.FROM_LOGINOUT)
        startActivity(intent)
        finish()
    }
}
