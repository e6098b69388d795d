/*
 * Binds one goods entry to a list row. It loads the goods' first image through Glide and shows the
 * name. The number, price and sales volume are each put into a fixed label with String.format.
 */
package com.welrovel.zhixia.views.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.PartsListBean
import kotlinx.android.synthetic.main.item_parts_list_layout.view.*

class PartsListAdapter : BaseQuickAdapter<PartsListBean.ListData.Data, BaseViewHolder>(R.layout.item_parts_list_layout) {
    override fun convert(helper: BaseViewHolder, item: PartsListBean.ListData.Data) {
        Glide.with(mContext).load(item.goods_img1).into(helper.itemView.mItemImage)
        helper.itemView.mItemTitle.text = item.goods_name
        // %s accepts any value, so a null field shows up as the text null.
        helper.itemView.mItemNo.text = "编号：%s".format(item.goods_number)
        helper.itemView.mItemPrice.text = "价格: ¥%s".format(item.goods_price)
        helper.itemView.mItemNmb.text = "销量%s".format(item.sales_volume)
    }
}
