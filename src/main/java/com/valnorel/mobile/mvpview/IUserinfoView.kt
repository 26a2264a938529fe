/*
 * User info view contract; the profile and read list arrive untyped as Any, while written stories
 * come as StoryInfoEntity items.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.db.StoryInfoEntity
import java.io.UnsupportedEncodingException

interface IUserinfoView {
    fun showDialog()

    @Throws(UnsupportedEncodingException::class)
    fun onGetuserinfoSuccess(user: Any)

    fun onGetCurReadList(list: Any)

    fun onGetWriteStoryList(list: List<StoryInfoEntity>)

    fun onLoginOut()

    fun onFailed()
}
