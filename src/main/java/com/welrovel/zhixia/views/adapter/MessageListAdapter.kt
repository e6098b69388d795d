/*
 * Fills message rows with the message name as the title and its add time as the date. No click
 * targets are registered here.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.MessageListBean
import kotlinx.android.synthetic.main.item_message_list_layout.view.*

class MessageListAdapter : BaseQuickAdapter<MessageListBean.ListData.Data, BaseViewHolder>(R.layout.item_message_list_layout) {
    override fun convert(helper: BaseViewHolder, item: MessageListBean.ListData.Data) {
        helper.itemView.run {
            mMassageTitle.text = item.name
            mMassageDate.text = item.addtime
        }
    }
}
