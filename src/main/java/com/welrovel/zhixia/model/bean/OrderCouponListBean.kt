/*
 * Holds a list of Data entries in msg, each with string fields and an isSelect flag that starts
 * false.
 */
package com.welrovel.zhixia.model.bean

class OrderCouponListBean {
    var msg: List<Data>? = null

    class Data {
        var rq_id = ""
        var status = ""
        var man = ""
        var jian = ""
        var uid = ""
        var lstime = ""
        var endtime = ""
        var isSelect = false // 是否选中
    }
}
