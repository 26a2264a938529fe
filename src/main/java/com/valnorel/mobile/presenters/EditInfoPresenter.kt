/*
 * Validates and submits profile edits. updateInfo checks the email, and startUpdateInfo sends the
 * user through the edit-info model. On success the view is told and a user-info update event is
 * posted on the default EventBus. Server failure codes become toast messages.
 */
package com.valnorel.mobile.presenters

import android.text.TextUtils
import com.valnorel.mobile.beans.UserInfo
import com.valnorel.mobile.beans.UserInfoEvent
import com.valnorel.mobile.model.IEditInfoModel
import com.valnorel.mobile.model.IEditInfoModelImpl
import com.valnorel.mobile.mvpview.IEditInfoView
import com.valnorel.mobile.util.StringUtil
import com.valnorel.mobile.util.ToastUtil
import org.greenrobot.eventbus.EventBus

class EditInfoPresenter : BasePresenter<IEditInfoView>() {
    val model : IEditInfoModel

    init {
        model= IEditInfoModelImpl()
    }
    fun updateInfo(user :UserInfo) {
        if (getView() ==null)
            return
        // An empty email skips the format check, so a profile without an email is still submitted;
        // only a non-empty, badly formed email stops at onEmailError.
        if (!TextUtils.isEmpty(user.email)){
            if (!StringUtil.checkEmailvalide(user.email)){
               getView()?.onEmailError()
            }else{
                startUpdateInfo(user)
            }
        }else {
            startUpdateInfo(user)
        }
    }

    /**
     * Sends without checking the email again, so calling this directly skips updateInfo's
     * validation.
     */
    fun startUpdateInfo(user: UserInfo) {
        if (model !=null){
            model.updateInfo(user, object :IEditInfoModel.OnStateListener{
                override fun onSuccess() {
                    getView()?.onSuccess()
                    //通知更新用户信息
                    UserInfoEvent.code = UserInfoEvent.UPDATE_USERINFO
                    EventBus.getDefault().post(UserInfoEvent)
                }

                // No view method is called on failure; the user only sees the toast.
                override fun onFailed(code: Int) {
                    // Each known code maps to its own message; any other code, e.g. 200, falls to
                    // the else branch and shows the generic message with the code appended.
                    when(code){
                        // 通用的错误
                        1->{
                            ToastUtil.toast("通用的失败")
                        }
                        //邮箱已存在
                        110->{
                            ToastUtil.toast("邮箱已存在")
                        }
                        //邮箱格式有误
                        109->{
                            ToastUtil.toast("邮箱格式有误")
                        }
                        //昵称已被注册
                        107->{
                            ToastUtil.toast("昵称已被注册")
                        }
                        //无效的照片格式
                        116->{
                            ToastUtil.toast("无效的照片格式")
                        }
                        //处理保存上传照片失败
                        117->{
                            ToastUtil.toast("处理保存上传照片失败")
                        }
                        //服务器连接异常 单独一个错误码 定义为-1,请检查网络
                        -1->{
                            ToastUtil.toast("服务器连接异常,请检查网络")
                        }
                        else->{
                            ToastUtil.toast("提交信息有误,code:"+code)
                        }
                    }
                }

            })
        }
    }
}
