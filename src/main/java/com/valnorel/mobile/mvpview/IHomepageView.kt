/*
 * Homepage view contract with a single callback that takes an address string.
 */
package com.valnorel.mobile.mvpview

interface IHomepageView {
    /**
     * 检测更新
     * 发现新的版本
     */
    fun onUpdateApp(address: String)
}
