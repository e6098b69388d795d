/*
 * Holds a reply with read-only code and msg strings, and a data string that stays null until set
 * from inside this class.
 */
package com.welrovel.zhixia.model.bean

class DBLogisticsBean {
    val code = ""
    val msg = ""
    var data: String? = null
        private set
}
