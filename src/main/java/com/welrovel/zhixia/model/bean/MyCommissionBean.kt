/*
 * Holds a commission reply; only Data is Serializable, and money can be set only inside Data.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class MyCommissionBean {
    var result: Data? = null

    class Data : Serializable {
        var money = 0.0
            private set
        var tixian = 0.0

    }
}
