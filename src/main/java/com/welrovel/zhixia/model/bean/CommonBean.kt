/*
 * name is required, value defaults to empty and isSelect to false; only isSelect can change after
 * construction.
 */
package com.welrovel.zhixia.model.bean

class CommonBean(val name: String, val value: String = "", var isSelect: Boolean = false) {
}
