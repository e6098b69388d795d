/*
 * Holds a nullable list of coupon entries. Each entry has six string fields, all empty by default.
 */
package com.welrovel.zhixia.model.bean

class CouponListBean {

    var msg: List<Data>? = null

    class Data {

        var id = ""

        var man = ""

        var jian = ""

        var status = ""

        var img = ""

        var time = ""
    }
}
