/*
 * Models a message list reply in which result holds a list of Data entries.
 */
package com.welrovel.zhixia.model.bean

class MessageListBean {
    var result: ListData? = null

    class ListData {
        /**
         * list is nullable, so check it for null before iterating.
         */
        var list: List<Data>? = null

        class Data {
            var id = "" //留言id
            var name = "" //留言用户
            var content = "" //留言内容
            var addtime = "" //留言时间
        }
    }

}
