/*
 * Holds a code string and a nullable list of region entries, each carrying id, pid, name,
 * merger_name and level.
 */
package com.welrovel.zhixia.model.bean

import com.contrarywind.interfaces.IPickerViewData
import java.io.Serializable

class CityBean: Serializable {

    var msg: List<Data>? = null

    var code: String = ""

    /**
     * Entries nest through son1 and son2, which hold the same Data type, so one list can carry
     * several levels of regions.
     */
    class Data: Serializable, IPickerViewData {

        /**
         * The picker shows each entry by its name.
         */
        override fun getPickerViewText(): String {
            return name
        }

        var son1: List<Data>? = null

        var son2: List<Data>? = null

        var id: String = ""

        var pid: String = ""

        var name: String = ""

        var merger_name: String = ""

        var level: String = ""
    }
}
