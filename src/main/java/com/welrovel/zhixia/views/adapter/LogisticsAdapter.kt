/*
 * Draws a logistics tracking timeline in which each trace shows its description and time beside a
 * dot and a connecting line.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.LogisticsBean
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.show
import kotlinx.android.synthetic.main.item_logistics_layout.view.*

class LogisticsAdapter : BaseQuickAdapter<LogisticsBean.Trace, BaseViewHolder>(R.layout.item_logistics_layout) {
    override fun convert(helper: BaseViewHolder, item: LogisticsBean.Trace) {
        helper.itemView.run {
            // The first row, position 0, gets the green dot, and every other row gets the gray
            // one.
            dot.setBackgroundResource(if (helper.adapterPosition == 0) R.drawable.dot_green_bg else R.drawable.dot_gray_bg)
            // The last row hides its connecting line so the timeline ends at a dot. The other rows
            // call show() because recycled views may have been hidden before.
            if (helper.adapterPosition == data.size - 1) dot_line.gone() else dot_line.show()
            desc.text = item.description
            date.text = item.time
        }
    }
}
