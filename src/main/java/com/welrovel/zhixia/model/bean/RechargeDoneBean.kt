/*
 * Wraps a WxResultBean under info, which stays null until filled.
 */
package com.welrovel.zhixia.model.bean

class RechargeDoneBean {


    var info: WxResultBean? = null
}
