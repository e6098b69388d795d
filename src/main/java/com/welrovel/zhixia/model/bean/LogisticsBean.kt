/*
 * Models a tracking reply: resultCode, result and reason strings, plus a responseParam with a
 * tracking_number and a list of Trace entries. Each Trace has its own time, status, site, city and
 * description.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

/**
 * 物流查询
 */
class LogisticsBean : Serializable {

    val resultCode = ""
    val result = ""
    val reason = ""
    var responseParam: ResponseParam? = null
        private set

    class ResponseParam : Serializable {
        val tracking_number = ""
        var trace_list: List<Trace>? = null
            private set

    }

    class Trace : Serializable {
        val time = ""
        val status = ""
        val site = ""
        val city = ""
        val description = ""
    }
}
