/*
 * Shows shopping-cart goods with image, name, chosen sizes, price, quantity and a selection icon.
 * Quantity and selection are kept on each Goods item. The plus and minus buttons change buyCount
 * in place and rewrite only the count text, while selectPosition and selectAll flip isSelect and
 * redraw the list.
 */
package com.welrovel.zhixia.views.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.DetailBean
import kotlinx.android.synthetic.main.item_shopping_cart_list_layout.view.*
import kotlin.math.max
import kotlin.math.min

class ShoppingCartListAdapter : BaseQuickAdapter<DetailBean.Data.Goods, BaseViewHolder>(R.layout.item_shopping_cart_list_layout) {
    override fun convert(helper: BaseViewHolder, item: DetailBean.Data.Goods) {
        Glide.with(mContext).load(item.goods_img1).into(helper.itemView.mItemShoppingCartImage)
        helper.itemView.mItemShoppingCartName.text = item.goods_name
        // Cleared first because rows are reused and append would otherwise add to the previous
        // item's sizes; the values are joined with no separator.
        helper.itemView.mItemShoppingCartSize.text = ""
        for (itemValue in item.sizeMap.values) {
            helper.itemView.mItemShoppingCartSize.append(itemValue)
        }
        helper.itemView.mItemShoppingCartPrice.text = "¥%s".format(item.goods_price)
        helper.itemView.mItemShoppingCartNmb.text = item.buyCount.toString()
        helper.itemView.mItemShoppingCartCheckBox.setImageResource(if (item.isSelect) R.drawable.select_icon else R.drawable.unselect_icon)
        helper.itemView.mItemShoppingCartAdd.setOnClickListener {
            // Capped at maxCount; e.g. with maxCount 3 and buyCount 3, a tap keeps 3.
            item.buyCount = min(item.buyCount + 1, item.maxCount)
            helper.itemView.mItemShoppingCartNmb.text = item.buyCount.toString()
        }
        helper.itemView.mItemShoppingCartSubtract.setOnClickListener {
            // Floored at 0, so the count can reach zero but never go negative.
            item.buyCount = max(item.buyCount - 1, 0)
            helper.itemView.mItemShoppingCartNmb.text = item.buyCount.toString()
        }
    }

    fun selectPosition(position: Int) {
        data[position].isSelect = !data[position].isSelect
        notifyDataSetChanged()
    }

    fun selectAll(isSelect: Boolean) {
        for (goods in data) {
            goods.isSelect = isSelect
        }
        notifyDataSetChanged()
    }
}
