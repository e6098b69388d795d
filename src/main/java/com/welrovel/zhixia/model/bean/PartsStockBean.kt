/*
 * Holds one nullable stock record under msg; price, stock and cost are strings that callers must
 * parse.
 */
package com.welrovel.zhixia.model.bean

class PartsStockBean{
    var msg: Data? = null

    class Data{
        var id: String = ""
        var gid: String = ""
        var properties: String = ""
        var price: String = ""
        var stock: String = ""
        var cost: String = ""
    }
}
