/*
 * Holds an order reply: an info string plus a result whose nested data carries the order's fields.
 */
package com.welrovel.zhixia.model.bean

class CreateOrderBean {
    var result: Result? = null
    var info = ""

    class Result {
        var data: Data? = null

        class Data {
            var uid = ""
            var odd_numbers = ""
            /**
             * money and jian are Doubles starting at 0.0, while every other Data field starts as
             * an empty string.
             */
            var money = 0.0
            var telNumber = ""
            var consignee = ""
            var address = ""
            var jian = 0.0
            var juanId = ""
            var status = ""
            var create_time = ""
        }
    }
}
