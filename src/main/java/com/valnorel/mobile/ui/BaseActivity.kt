/*
 * Ties each screen to a presenter and reports its resume and pause to Umeng analytics. onCreate
 * builds the presenter through createPresenter and attaches this activity as its view, and
 * onDestroy detaches it.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.valnorel.mobile.presenters.BasePresenter
import com.umeng.analytics.MobclickAgent

abstract class BaseActivity<V, T : BasePresenter<V>> : AppCompatActivity(){

    /**
     * Private, so subclasses cannot reach it and must keep their own reference if they need one.
     */
    private var presenter: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        // The unchecked cast assumes the subclass also implements V.
        presenter!!.attachView(this as V)
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs after super.onDestroy, so the presenter is detached last.
        presenter!!.deteachView()
    }

    /**
     * Called once per onCreate, before attachView.
     */
    internal abstract fun createPresenter(): T
}
