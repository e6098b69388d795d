package com.welrovel.zhixia.model.bean

/**
 * 首页分类配置
 */
class HomeClassifyBean(val title: String, val imgRes: Int)
