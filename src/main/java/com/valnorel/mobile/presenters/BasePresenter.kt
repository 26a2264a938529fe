/*
 * Holds each presenter's view weakly; until attachView runs, or after deteachView clears it, both
 * view lookups return null.
 */
package com.valnorel.mobile.presenters

import java.lang.ref.WeakReference

open class BasePresenter<T>{
    /**
     * 弱引用
     */
    private var mViewRef: WeakReference<T>? =null
    fun attachView(view: T){
        mViewRef= WeakReference(view)
    }
    fun deteachView(){
        mViewRef?.clear()
    }
    @get:JvmName("viewOrNull")
    val view: T? get() = mViewRef?.get()
    fun getView():T?{
       return mViewRef?.get()
    }
}
