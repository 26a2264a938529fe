/*
 * Declares a version check whose result arrives through a listener, either as a parsed VersionInfo
 * or as an onFailed call with no code.
 */
package com.valnorel.mobile.model

import com.valnorel.mobile.beans.VersionInfo

/***********************************************************************
 * Description: 检查更新
 ***********************************************************************/
interface IUpdateModel {

    /**
     * 检查更新
     */
    fun checkUpdate(listener: OnLoaddataListener)

    /**
     * 数据回调
     */
    interface OnLoaddataListener {
        fun onSuccess(bean: VersionInfo)


        /**
         * 获取数据失败
         */
        fun onFailed()
    }
}
