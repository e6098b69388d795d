/*
 * Holds one page of commission records: an integer hasnext and entries with a money string and a
 * paytime string.
 */
package com.welrovel.zhixia.model.bean

class CommissionDetailedListBean {

    var result: ListData? = null

    class ListData {

        var hasnext = 0

        var list: List<Data>? = null

        class Data {

            val money = ""

            val paytime = ""
        }
    }
}
