/*
 * Declares loading other works in a category by page, delivered as nested lists.
 */
package com.valnorel.mobile.model

import com.valnorel.mobile.beans.Story

/**
 * 获取其他作品
 */
interface IOtherStoryModel {

    fun loadOtherStory(categoryId:Int,page:Int,size:Int,listener:OnLoadDataListener)

    interface OnLoadDataListener{
        fun onSuccess(list:ArrayList<ArrayList<Story>>)
        fun onFailed()
    }
}
