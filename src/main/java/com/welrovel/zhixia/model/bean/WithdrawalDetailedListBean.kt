/*
 * Models a page of withdrawal records, with the list in result.
 */
package com.welrovel.zhixia.model.bean

class WithdrawalDetailedListBean {


    var result: ListData? = null

    class ListData {
        /**
         * Stays 0 when the response omits the key.
         */
        var hasnext: Int = 0
        var list: List<Data>? = null

        class Data {
            val id: String = ""
            val uid: String = ""
            val money: String = ""
            val banknumber: String = ""
            val status: String = ""
            val addtime: String = ""
        }
    }
}
