/*
 * Holds a code string and a msg string, both empty by default.
 */
package com.welrovel.zhixia.model.bean

class CodeAndMsgBean {

    var code: String = ""

    var msg: String = ""
}
