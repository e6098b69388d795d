/*
 * Wraps one nullable WxResultBean under info, which stays null until assigned.
 */
package com.welrovel.zhixia.model.bean

class OrderDoneBean{
    var info: WxResultBean? =null
}
