/*
 * Models a goods detail reply: result holds one Goods record and a guige map from a key to a list
 * of SizeData options. Goods also carries the mutable fields sizeMap, buyCount, maxCount and
 * isSelect, and derives sizeValues from sizeMap.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class DetailBean : Serializable {
    var result: Data? = null

    /**
     * Data, Goods and SizeData must each stay Serializable, or serializing a DetailBean fails once
     * these nested fields are non-null.
     */
    class Data : Serializable {
        var goods: Goods? = null
        var guige: Map<String, List<SizeData>>? = null

        class Goods : Serializable {
            var id = ""
            var goods_number = ""
            var goods_name = ""
            var cid = ""
            var sales_volume: String? = null
            var goods_price = ""
            var goods_unit = ""
            var status = ""
            var create_time = ""
            var update_time = ""
            var yunfei = ""
            var goods_img = ""
            var goods_img1: String? = null
            var goods_img2: String? = null
            var goods_img3: String? = null
            var goods_intro: String? = null
            var sizeMap: Map<String, String> = emptyMap()
            var buyCount: Int = 0
            var maxCount: Int = 0
            var isSelect: Boolean = false

            // Concatenation of all selected spec values
            val sizeValues: String
                get() {
                    // Values are joined with no separator, in the map's iteration order: values
                    // "Red" then "XL" give "RedXL", and an empty sizeMap gives "".
                    var content = ""
                    for (value in sizeMap.values) {
                        content += value
                    }
                    return content
                }
        }

        class SizeData: Serializable {
            var name_id = ""
            var value_id = ""
            var name = ""
            var value = ""
            /**
             * isChecked starts false on every SizeData option.
             */
            var isChecked = false
        }
    }
}
