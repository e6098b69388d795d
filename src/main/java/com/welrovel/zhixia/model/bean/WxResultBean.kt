/*
 * Holds payment parameters as plain strings, each empty until parsed.
 */
package com.welrovel.zhixia.model.bean

import com.google.gson.annotations.SerializedName

class WxResultBean {
    @JvmField
    var appid: String = ""
    var sub_mchid: String = ""
    var sub_wxkey: String = ""
    var sub_appid: String = ""
    var timestamp: String = ""
    var partnerid: String = ""
    var prepayid: String = ""
    /**
     * Because package is a Kotlin keyword, the value for the JSON key package is stored in
     * packageX.
     */
    @SerializedName("package")
    var packageX: String = ""
    var noncestr: String = ""
    var sign: String = ""
}
