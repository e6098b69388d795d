/*
 * Wraps one UserLocationBean inside a nested result object.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class AddOrUpdateAddressBean: Serializable {

    var result: Result? = null

    class Result {

        var data: UserLocationBean? = null

    }
}
