/*
 * Holds a list of entries in result, each with an id, name and phone.
 */
package com.welrovel.zhixia.model.bean

class ServicePhoneBean {



    var result: List<Data>? = null

    class Data {
        var id: String = ""
        var name: String = ""

        var phone: String = ""
    }
}
