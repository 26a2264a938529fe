/*
 * Base fragment that builds its presenter through the subclass's createPresenter in onCreate,
 * attaches itself as that presenter's view, and calls deteachView on it in onDestroy.
 */
package com.valnorel.mobile.fragments

import android.os.Bundle
import android.support.v4.app.Fragment

import com.valnorel.mobile.presenters.BasePresenter

abstract class BaseFragment<V,T: BasePresenter<V>> : Fragment() {

    open var presenter: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        presenter?.attachView(this as V)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.deteachView()
    }

    abstract fun createPresenter() : T

}
