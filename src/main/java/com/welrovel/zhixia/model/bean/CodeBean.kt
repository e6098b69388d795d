/*
 * Holds only a code string, empty by default.
 */
package com.welrovel.zhixia.model.bean

class CodeBean {

    var code: String = ""
}
