/*
 * Models a stock list reply: result holds an Int hasnext, starting at 0, and a list of Data rows.
 * Each row's fields are read-only strings defaulting to empty.
 */
package com.welrovel.zhixia.model.bean

class MyStockListBean {
    var result: ListData? = null

    class ListData {
        var hasnext = 0
        var list: List<Data>? = null

        class Data {
            val id = ""
            val gid = ""
            val properties = ""
            val price = ""
            val stock = ""
            val dailidiqu = ""
            val name = ""
        }
    }
}
