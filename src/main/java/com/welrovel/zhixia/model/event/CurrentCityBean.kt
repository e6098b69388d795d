/*
 * Serializable holder for a province, city and district, each defaulting to empty.
 */
package com.welrovel.zhixia.model.event

import java.io.Serializable

class CurrentCityBean(val isFromNetLocation: Boolean) : Serializable {
    var province = ""
    var city = ""
    var district = ""
}
