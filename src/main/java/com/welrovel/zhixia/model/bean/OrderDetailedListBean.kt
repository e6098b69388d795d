/*
 * Wraps a nullable list of order summaries and an Int hasnext that defaults to 0.
 */
package com.welrovel.zhixia.model.bean

class OrderDetailedListBean  {
    var result: ListData? = null

    class ListData  {
        var list: List<Data>? = null
        var hasnext = 0

        class Data {
            /**
             * These are val fields, so Kotlin code cannot reassign them; they stay empty unless
             * set reflectively.
             */
            val id: String = ""
            val zong: String = ""
            val status: String = ""
            val odd_numbers: String = ""
            val paytime: String = ""
        }
    }

}
