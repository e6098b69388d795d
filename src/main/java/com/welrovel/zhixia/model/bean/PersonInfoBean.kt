/*
 * Holds a personal-info response as a three-level tree: result wraps Data, and Data's geren holds
 * InfoData. All three classes implement Serializable, so the whole tree can be written out as one
 * object.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class PersonInfoBean : Serializable {

    var result: Data? = null

    class Data : Serializable {
        var geren: InfoData? = null
        /**
         * These five counters are strings that default to "0", so a reader still gets numeric text
         * when the response leaves a key out.
         */
        var daifukuan: String = "0"
        var daifahuo: String = "0"
        var youhuiquan: String = "0"
        var daishouhuo: String = "0"
        var yiwancheng: String = "0"

        class InfoData : Serializable {

            var id: String = ""
            var username: String = ""
            var password: String = ""
            var phone: String = ""
            var addtime: String = ""
            var status: String = ""
            var truename: String = ""
            var repair_depot: String = ""
            var license: String = ""
            var doorhead: String = ""
            var doorpath: String = ""
            var contact: String = ""
            var region: String = ""
            var address: String = ""
            var img: String = ""
            var sex: String = ""
            var jifen: String = "0"
            var nicheng: String = ""
        }
    }
}
