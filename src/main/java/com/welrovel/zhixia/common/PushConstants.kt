/*
 * Holds the Umeng key, channel and secret that PushHelper passes to the SDK, plus the device token
 * stored after registration.
 */
package com.welrovel.zhixia.common

/**
 * 友盟推送配置（APP_KEY、MESSAGE_SECRET 为占位值，发布前替换为友盟后台的值）
 */
object PushConstants {

    const val APP_KEY = "YOUR_UMENG_APP_KEY"

    const val MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"

    const val CHANNEL = "Umeng"

    // 注册成功后得到的设备标识，登录时上传
    var DEVICE_TOKEN = ""
}
