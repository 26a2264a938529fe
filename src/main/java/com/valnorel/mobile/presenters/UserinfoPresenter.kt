/*
 * Loads a user's profile, current reading list and authored stories for a user info view.
 * getUserinfo and getCurrentReadList call showDialog before asking the model, then send success,
 * failure or logout to the matching view callback. getWriteStoryList can first refresh series from
 * the server through storyAddModel. It then reads them from the local database for the user id
 * stored in SPUtils.
 */
package com.valnorel.mobile.presenters

import com.valnorel.mobile.beans.CurReadStory
import com.valnorel.mobile.db.DbHelper
import com.valnorel.mobile.db.StoryInfoEntity
import com.valnorel.mobile.model.IStoryAddModel
import com.valnorel.mobile.model.IStoryAddModelImpl
import com.valnorel.mobile.model.IUserinfoModel
import com.valnorel.mobile.model.IUserinfoModelImpl
import com.valnorel.mobile.mvpview.IUserinfoView
import com.valnorel.mobile.util.LogUtil
import com.valnorel.mobile.util.SPUtils

class UserinfoPresenter :BasePresenter<IUserinfoView>(){
    val model: IUserinfoModel=IUserinfoModelImpl()

    val storyAddModel=IStoryAddModelImpl()

    fun getUserinfo(){
        if (view==null) return
        view?.showDialog()
        model.getUserinfo(object : IUserinfoModel.OnLoginStateListener {
            override fun onLoginOut() {
                view?.onLoginOut()//退出登录
            }
            override fun onSuccess(user: Any) {
                view?.onGetuserinfoSuccess(user)//获取用户信息成功
            }

            override fun onFailed() {//获取用户信息失败
                view?.onFailed()
            }
        })
    }

    //获取当前再读列表
    fun getCurrentReadList(page:Int,size:Int){
        if (view==null) return
        view?.showDialog()
        model.getCurrentReadList(page,size,object : IUserinfoModel.OnLoaddatastateListener {
            override fun onSuccess(obj: Any) {
                // The model returns Any, so the result is cast to a list before it reaches the
                // view.
                val list=obj as MutableList<CurReadStory>
                view?.onGetCurReadList(list)
            }

            override fun onFailed() {
                view?.onFailed()
            }
        })
    }

    /**
     * 获取所有的作品
     */
    fun getWriteStoryList(fromserver:Boolean) {
        if (view==null) return
        if (fromserver){
            storyAddModel.loadAllSeries(object : IStoryAddModel.OnLoadDataListener {
                override fun onSuccess() {
                    queryAllLocalStory()
                }

                // On server failure only the code is logged. The local query is skipped, so the
                // view gets no list.
                override fun onFailed(code: Int) {
                    LogUtil.showError(code)
                }
            })
        }else{
            queryAllLocalStory()
        }
    }

    fun queryAllLocalStory(){
        // Repeated here because this also runs from the server callback, after the view may have
        // gone.
        if (view==null) return
        // When no user id is stored, the default 0L is used as the query key.
        val userId = SPUtils.get(SPUtils.USERID,0L) as Long
        val series: List<StoryInfoEntity> =DbHelper.queryAllStory(userId)
        view?.onGetWriteStoryList(series)
    }
}
