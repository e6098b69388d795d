/*
 * Shows balance records as rows with the type as title, the pay time, an order number and a signed
 * amount.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.BalanceDetailedListBean
import kotlinx.android.synthetic.main.item_balance_detailed_list_layout.view.*

class BalanceDetailedListAdapter : BaseQuickAdapter<BalanceDetailedListBean.ListData.Data, BaseViewHolder>(R.layout.item_balance_detailed_list_layout) {
    override fun convert(helper: BaseViewHolder, item: BalanceDetailedListBean.ListData.Data) {
        helper.itemView.run {
            mTitle.text = item.type
            mDate.text = item.paytime
            mNmb.text = String.format("单号：%s", item.odd_numbers)
            // A recharge ("充值") row shows the money field with a plus sign, for example "50"
            // becomes "+50"; every other type shows the yue field with a minus sign.
            if (item.type == "充值") {
                mPrice.text = String.format("+%s", item.money)
            } else {
                mPrice.text = String.format("-%s", item.yue)
            }
        }
    }
}
