/*
 * Holds a list of parts records plus an Int hasnext; every Data field, prices and counts included,
 * is a String that defaults to empty.
 */
package com.welrovel.zhixia.model.bean

class PartsListBean{
    var result: ListData? = null

    class ListData{
        var list:List<Data>? = null
        var hasnext = 0

        class Data{
            var id: String = ""
            var cid: String = ""
            var goods_number: String = ""
            var goods_name: String = ""
            var goods_price: String = ""
            var goods_unit: String = ""
            var goods_intro: String = ""
            /**
             * These are four separate image fields rather than a list, and any unset one stays an
             * empty string.
             */
            var goods_img: String = ""
            var goods_img1: String = ""
            var goods_img2: String = ""
            var goods_img3: String = ""
            var status: String = ""
            var create_time: String = ""
            var update_time: String = ""
            var yunfei: String = ""
            var sales_volume:String = ""
        }
    }
}
