/*
 * Holds one page of balance records, made of an integer hasnext and a nullable list of
 * string-valued entries.
 */
package com.welrovel.zhixia.model.bean

class BalanceDetailedListBean {

    var result: ListData? = null

    class ListData {

        var hasnext = 0

        var list: List<Data>? = null

        class Data {

            /**
             * Every field is a val with an empty-string default, so Kotlin code can't reassign it
             * after construction.
             */
            val id = ""

            val odd_numbers = ""

            val uid = ""

            val money = ""

            val time = ""

            val paytime = ""

            val status = ""

            val type = ""

            val yue = ""

            val zong = ""

        }
    }
}
