/*
 * Lists stock items with name, unit price and stock, plus a size text built from the item's
 * properties JSON.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.MyStockListBean
import com.welrovel.zhixia.utils.GsonUtil
import kotlinx.android.synthetic.main.item_my_stock_list_layout.view.*

class MyStockListAdapter : BaseQuickAdapter<MyStockListBean.ListData.Data, BaseViewHolder>(R.layout.item_my_stock_list_layout) {
    override fun convert(helper: BaseViewHolder, item: MyStockListBean.ListData.Data) {
        helper.itemView.run {
            // properties is parsed as a JSON object into a Map; a null or empty map leaves the
            // size text empty.
            val map = GsonUtil.instance.fromJson(item.properties, Map::class.java)
            val type = if (map.isNullOrEmpty()) 1 else 0
            var size = ""
            if (type == 0) {
                // Each key is joined directly to its value with no separator, so
                // {"color":"red","size":"L"} gives "colorredsizeL".
                for ((key, value) in map) {
                    size += "$key$value"
                }
            }
            mTitle.text = item.name
            mPrice.text = String.format("单价 ¥ %s", item.price)
            mSize.text = size
            mStock.text = String.format("库存：%s", item.stock)
        }
    }
}
