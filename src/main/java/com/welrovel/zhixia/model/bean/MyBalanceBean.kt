/*
 * Holds a balance reply whose yue value is read-only and defaults to "0.00".
 */
package com.welrovel.zhixia.model.bean

class MyBalanceBean {
    var result: Data? = null

    class Data {
        val yue = "0.00"
    }
}
