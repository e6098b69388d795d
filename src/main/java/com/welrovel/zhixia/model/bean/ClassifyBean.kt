/*
 * Holds a nullable list of categories. Each category carries a selection flag and a son1 list of
 * ChildData.
 */
package com.welrovel.zhixia.model.bean

class ClassifyBean {

    var result: List<Data>? = null

    class Data {

        var isSelect: Boolean = false

        var son1: List<ChildData>? = null

        var id: String = ""

        var category: String = ""

        var pid: String = ""

        var cateimg: String = ""
    }

    /**
     * Has the same four string fields as Data, but no selection flag and no children.
     */
    class ChildData {

        var id: String = ""

        var category: String = ""

        var pid: String = ""

        var cateimg: String = ""
    }
}
