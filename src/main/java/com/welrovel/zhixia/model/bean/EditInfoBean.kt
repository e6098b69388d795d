/*
 * Wraps a UserInfoBean in msg, which stays null until assigned.
 */
package com.welrovel.zhixia.model.bean

class EditInfoBean {
    var msg: UserInfoBean? = null
}
