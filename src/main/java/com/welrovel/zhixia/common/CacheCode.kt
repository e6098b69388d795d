/*
 * Holds the string keys under which values are stored in and read from the app cache.
 * MyApplication reads PRIVACY_POLICY to decide whether push starts.
 */
package com.welrovel.zhixia.common

object CacheCode {

    // 用户信息
    const val USER_INFO = "user_info_product"

    // 电话
    const val SERVICE_PHONE = "service_phone"

    // 搜索历史
    const val SEARCH_HISTORY = "search_history"

    // 首页分类
    const val SELECTED_CLASSIFY = "selected_classify"

    // 用户定位
    const val USER_LOCATION = "user_location"

    // 定位历史
    const val SELECTED_LOCATION_HISTORY = "selected_location_history"

    // 当前城市详细数据
    const val CURRENT_CITY_DATA = "current_city_data"

    // 城市详细数据
    const val CITY_DATA = "city_data"

    // 隐私协议
    const val PRIVACY_POLICY = "privacy_policy"
}
