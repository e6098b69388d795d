/*
 * Binds one order summary row: the order number, total and pay time are copied straight from the
 * bean, and a status label is shown only for status codes 1, 2 and 3.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.OrderDetailedListBean
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.show
import kotlinx.android.synthetic.main.item_order_detailed_list_layout.view.*

class OrderDetailedListAdapter :BaseQuickAdapter<OrderDetailedListBean.ListData.Data,
        BaseViewHolder>(R.layout.item_order_detailed_list_layout) {
    override fun convert(helper: BaseViewHolder, item: OrderDetailedListBean.ListData.Data) {
        item.let {
            val parent = helper.itemView
            parent.mNmb.text = it.odd_numbers
            parent.mPrice.text = it.zong
            parent.mDate.text = it.paytime
            // The label is shown again before the switch because a recycled row may still be
            // hidden by the else branch from an earlier item.
            parent.mTvStatus.show()
            when(it.status){
                "1"-> parent.mTvStatus.text = "待发货"
                "2"-> parent.mTvStatus.text = "已发货"
                "3"-> parent.mTvStatus.text = "已完成"
                else -> parent.mTvStatus.gone()
            }
        }
    }
}
