/*
 * Binds one withdrawal record to a row. It turns the status code into a label and shows the
 * record's time, bank card number and amount with fixed prefixes.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.WithdrawalDetailedListBean
import kotlinx.android.synthetic.main.item_withdrawal_detailed_list_layout.view.*

class WithdrawalDetailedListAdapter : BaseQuickAdapter<WithdrawalDetailedListBean.ListData.Data, BaseViewHolder>(R.layout.item_withdrawal_detailed_list_layout) {
    override fun convert(helper: BaseViewHolder, item: WithdrawalDetailedListBean.ListData.Data) {
        // Only the strings "0", "1" and "2" have their own labels; any other status shows the
        // unknown-state label.
        val state = when(item.status) {
            "0" -> "审核中"
            "1" -> "已打款"
            "2" -> "已驳回"
            else -> "未知状态"
        }
        helper.itemView.mState.text = "提现状态：%s".format(state)
        helper.itemView.mDate.text = item.addtime
        helper.itemView.mNmb.text = "银行卡：%s".format(item.banknumber)
        helper.itemView.mPrice.text = "¥%s".format(item.money)
    }
}
