/*
 * Holds one saved address, with its region parts, street, contact name and phone.
 */
package com.welrovel.zhixia.model.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserLocationBean : Serializable {

    var type = 0
    var id: String = ""

    var province: String = ""
    var city: String = ""
    var county: String = ""

    var address: String = ""
    /**
     * The JSON key real_name fills nickName.
     */
    @SerializedName("real_name")
    var nickName: String = ""
    var phone: String = ""
}
