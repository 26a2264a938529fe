/*
 * Maps a numeric result code from the server or network to a toast message. Code 120 also clears
 * the saved login: it sets the login state to false, removes the cookie and user info from
 * SPUtils, and then posts UserInfoEvent with code UPDATE_PHOTO on the default EventBus, so
 * subscribers can refresh. Any code not listed shows a generic error toast that includes the
 * number.
 */
package com.valnorel.mobile.util

import com.valnorel.mobile.beans.UserInfoEvent
import org.greenrobot.eventbus.EventBus

object LogUtil {

    fun showError(code: Int) {
        when (code) {
            -1 ->// 连接服务器异常
                ToastUtil.toast("服务器连接异常,请检查网络!")
            1  ->// 通用的失败
                ToastUtil.toast("通用的失败!")
            2  ->// 缺少必要的参数
                ToastUtil.toast("缺少必要的参数!")
            3  ->// 查询结果为空
                ToastUtil.toast("查询结果为空!")
            4 ->// 绑定错误
                ToastUtil.toast("参数绑定出错!")
            21 ->// 参数有误或无效
                ToastUtil.toast("参数有误或无效")
            22 ->// 未查询到该文章阅读记录
                ToastUtil.toast("未查询到该文章阅读记录")
            23 ->// 故事系列已存在
                ToastUtil.toast("故事系列标题已存在!")
            24 ->// 故事章节已存在
                ToastUtil.toast("该故事章节已存在,请勿重复上传!")
            25 ->// 故事章节内容不能为空
                ToastUtil.toast("文章内容不能为空,请重新输入!")
            26 ->// 故事系列作者名称已存在
                ToastUtil.toast("故事系列作者名称已存在")
            100 ->// 手机号无效
                ToastUtil.toast("无效的手机号")
            101 ->// 手机号已被注册
                ToastUtil.toast("此手机号已被注册")
            102 ->// 短信请求太过频繁
                ToastUtil.toast("短信请求太过频繁")
            103 ->// 短信请求超过一天的限制次数
                ToastUtil.toast("短信请求超过一天的限制次数")
            104 ->// 短信验证码校验不通过
                ToastUtil.toast("短信验证码校验不通过")
            105 ->// 手机号需要先获取短信验证码来验证
                ToastUtil.toast("手机号需要先获取短信验证码来验证")
            106 ->// 手机号不存在
                ToastUtil.toast("手机号不存在")
            107 ->// 昵称已被注册
                ToastUtil.toast("昵称已被注册")
            108 ->// 短信发送失败
                ToastUtil.toast("短信发送失败")
            109 ->// 邮箱格式有误,请重新输入
                ToastUtil.toast("邮箱格式有误,请重新输入")
            110 ->// 邮箱已存在,请重新输入
                ToastUtil.toast("邮箱已存在,请重新输入")
            115 ->// 上传的照片大小有误
                ToastUtil.toast("上传的照片大小有误!")
            116 ->// 无效的照片格式
                ToastUtil.toast("无效的照片格式!")
            117 ->// 处理保存上传照片失败
                ToastUtil.toast("处理保存上传照片失败!")
            120 ->// 未登录
            {
                ToastUtil.toast("未登录!")
                // The stored login data is cleared before the event is posted, so subscribers
                // already read the logged-out state.
                SPUtils.put(SPUtils.LOGINSTATE, false)
                SPUtils.remove(SPUtils.COOKIE)
                SPUtils.remove(SPUtils.USERINFO)
                // UserInfoEvent is referenced as an object, so setting code changes the shared
                // instance that every holder sees.
                val event=UserInfoEvent
                event.code =UserInfoEvent.UPDATE_PHOTO
                EventBus.getDefault().post(event)
            }
                // Code 200 shows the same empty-result message as code 3.
                200 ->// 查询结果为空
                    ToastUtil.toast("查询结果为空")
            else -> ToastUtil.toast("错误,code:$code")
        }
    }
}
