/*
 * Holds a UserInfoBean in msg, left null until something assigns it.
 */
package com.welrovel.zhixia.model.bean

class LoginSuccessBean {
    var msg: UserInfoBean? = null
}
