/*
 * Holds a nullable list of UserLocationBean entries under msg.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class AddressListBean: Serializable {

    var msg: List<UserLocationBean>? = null

}
