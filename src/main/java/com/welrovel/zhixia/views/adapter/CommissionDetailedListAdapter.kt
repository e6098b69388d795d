/*
 * Fills commission rows with the pay time and the amount, which is prefixed by a yuan sign.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.CommissionDetailedListBean
import kotlinx.android.synthetic.main.item_commission_detailed_list_layout.view.*

class CommissionDetailedListAdapter : BaseQuickAdapter<CommissionDetailedListBean.ListData.Data, BaseViewHolder>(R.layout.item_commission_detailed_list_layout) {
    override fun convert(helper: BaseViewHolder, item: CommissionDetailedListBean.ListData.Data) {
        helper.itemView.run {
            mDate.text = item.paytime
            // money is inserted as text, so "12.5" becomes "¥12.5"; a null money shows as "¥null".
            mPrice.text = String.format("¥%s",item.money)
        }
    }
}
