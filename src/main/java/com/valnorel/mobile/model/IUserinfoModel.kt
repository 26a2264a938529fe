/*
 * Declares the user-info operations: fetching the current profile, and listing stories the user
 * wrote or has read, with read stories paged by page and size. Results come back through listeners
 * whose onSuccess takes Any, so callers must know the concrete type. OnLoginStateListener adds
 * onLoginOut as a third outcome.
 */
package com.valnorel.mobile.model

import java.io.UnsupportedEncodingException

/***********************************************************************
 * Description:个人信息入口
 ***********************************************************************/
interface IUserinfoModel {
    /**
     * 个人信息
     */
    fun getUserinfo(listener: OnLoginStateListener)

    /**
     * 获取我发表的故事
     */
    fun getWriteStoryList(userId: Long, listener: OnLoaddatastateListener)


    /**
     * 回调
     */
    interface OnLoginStateListener {

        /**
         * 成功
         */
        @Throws(UnsupportedEncodingException::class)
        fun onSuccess(user: Any)


        /**
         * 失败
         */
        fun onFailed()

        /**
         * 登出
         */
        fun onLoginOut()
    }

    /**
     * 数据回调
     */
    interface OnLoaddatastateListener {
        fun onSuccess(user: Any)

        /**
         * 获取数据失败
         */
        fun onFailed()
    }

    /**
     * 获取我读过的故事
     */
    fun getCurrentReadList(page: Int, size: Int, listener: OnLoaddatastateListener)
}
