package com.valnorel.mobile.beans

/**
 * Carries the same line fields as StoryContent plus index, icon and roles. UploadBean sends a list
 * of these.
 */
class StoryBean {

    /**
     * 本地音乐id
     * -1  用于标识  beane 文件中的文件
     */
    var index: Int = 1
   /** 路径或者音频额外传入的地址   已位移编译
    * 1  : attribute05  为assets路径
    * 2   ： attribute05   为sd路径
    */
    var attribute05: String? = null
    /** *    1 : 语音 */
    var elementCategory: Int = 0

    /*** ///////////////////////////////数据库中的字段 /////////////////////////////// */
    /**行数*/
    var lineNum: Int = 0
    /**演员*/
    var actor: String? = null
    /**内容*/
    var content: String? = null

    /**-------- json加载时候要用到的属性     ---------- */
    /** 0 免费   1 收费  */
    var charge: Int = 0
    var icon: String? = null
    var roles: String? = null
}
