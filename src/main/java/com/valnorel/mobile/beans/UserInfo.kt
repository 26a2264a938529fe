package com.valnorel.mobile.beans

/**
 * Every field defaults to an empty string rather than null.
 */
data class UserInfo(
        var uid:String = "",//用户登录的id
        var name:String="",//用户名
        var nickname:String="",//昵称
        var photo:String="",//头像
        var mobile:String="",//手机号
        var email:String="",//邮箱地址
        var sign:String="",//签名
        var recordCover:String="",//录音演员封面
        var preStoryCover:String=""//梗概封面
)
