/*
 * Holds one order's details under a nullable result, with its line items as nested Good entries;
 * each class implements Serializable, so the whole object tree can go through Java serialization.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class OrderDetailBean : Serializable {
    var result: Data? = null

    class Data : Serializable {
        var id: String = ""
        /**
         * Null and an empty list are different states here, so callers must check both.
         */
        var goods: List<Good>? = null
        var odd_numbers: String = ""
        var zong: Double = 0.0
        var status: String = ""
        var create_time: String = ""
        var uid: String = ""
        var address: String = ""
        var consignee: String = ""
        var telnumber: String = ""
        var jian: Double = 0.0
        var juanid: String = ""
        var jifen: String = ""
        var yue: Double = 0.0
        var issuetime: String = ""
        var gettiame: String = ""
        /**
         * This is the only nullable string field; the others default to empty strings.
         */
        var trackingnum: String? = null // 物流单号
        var trackingstatus: String = ""
        var paytime:String = ""
        var message: String = ""

        var money: Double = 0.0

        class Good : Serializable {
            var orderid: String = ""
            var goods_id: String = ""
            var goods_number: String = ""
            var goods_price: String = ""
            var tupian: String = ""
            var guige: String = ""
            var name: String = ""
        }
    }
}
