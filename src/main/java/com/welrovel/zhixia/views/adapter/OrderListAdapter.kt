/*
 * Binds one order card with a status label, action buttons chosen by status code, one inflated row
 * per purchased item, and a price summary. Every button is hidden first and then only the ones for
 * the current status are shown, so recycled rows never keep buttons from an earlier item. The
 * goods container is cleared and refilled on each bind for the same reason. Button taps go through
 * the base adapter's child-click mechanism to the hosting screen.
 */
package com.welrovel.zhixia.views.adapter

import android.view.LayoutInflater
import android.view.View
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.OrderListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.goneMoreView
import com.welrovel.zhixia.utils.showMoreView
import kotlinx.android.synthetic.main.item_order_list_layout.view.*
import kotlinx.android.synthetic.main.item_parts_order_detail_layout.view.*

class OrderListAdapter :
    BaseQuickAdapter<OrderListBean.Result.Data, BaseViewHolder>(R.layout.item_order_list_layout) {

    // Built lazily from the adapter's context on first bind, then reused for every goods row
    // inflated below.
    private val mInflater: LayoutInflater by lazy {
        LayoutInflater.from(mContext)
    }

    override fun convert(helper: BaseViewHolder, item: OrderListBean.Result.Data) {
        item.let {
            val parent = helper.itemView
            parent.mTvTime.text = it.create_time
            val moreViews = arrayOf<View>(
                parent.mTvCallShop,
                parent.mTvDelete,
                parent.mTvLookLogistics,
                parent.mTvCancelOrder,
                parent.mTvPay,
                parent.mTvConfirmReceive
            )
            moreViews.goneMoreView()
            // Status codes other than 0 to 3 leave every action button hidden and do not change
            // the label text.
            when(it.status){
                "0" -> {
                    parent.mTvStatus.text = "待付款"
                    arrayOf<View>(
                        parent.mTvCallShop,
                        parent.mTvCancelOrder,
                        parent.mTvPay
                    ).showMoreView()
                }
                "1" -> {
                    parent.mTvStatus.text = "待发货"
                    arrayOf<View>(
                        parent.mTvCallShop
                    ).showMoreView()
                }
                "2" -> {
                    parent.mTvStatus.text = "待收货"
                    // The logistics button appears only when a tracking number exists.
                    // Confirm-receive is offered either way.
                    if (it.trackingnum.isNullOrEmpty()){
                        arrayOf<View>(
                            parent.mTvConfirmReceive
                        ).showMoreView()
                    }else{
                        arrayOf<View>(
                            parent.mTvLookLogistics,
                            parent.mTvConfirmReceive
                        ).showMoreView()
                    }
                }
                "3" -> {
                    parent.mTvStatus.text = "已完成"
                    if (it.trackingnum.isNullOrEmpty()){
                        arrayOf<View>(
                            parent.mTvCallShop,
                            parent.mTvDelete
                        ).showMoreView()
                    }else{
                        arrayOf<View>(
                            parent.mTvLookLogistics,
                            parent.mTvCallShop,
                            parent.mTvDelete
                        ).showMoreView()
                    }
                }
            }

            parent.mOrderListGoodsLayout.removeAllViews()
            it.goods?.forEach {goods->
                // The spec is a JSON object; its pairs are shown as concatenated key/value text
                val guigeMap = GsonUtil.instance.fromJson(goods.guige, MutableMap::class.java)
                var sizeFormat = ""
                // A spec that parses to null or to an empty map gives empty size text. Otherwise
                // the pairs are joined with no separator in the map's iteration order, so
                // {"color":"red","size":"L"} gives colorredsizeL.
                if (!guigeMap.isNullOrEmpty()){
                    guigeMap.entries.forEach {
                        sizeFormat += "${it.key}${it.value}"
                    }
                }
                // The row is inflated with a null parent, so the layout_ attributes of its XML
                // root are not applied when it is added to the container.
                val partView = mInflater.inflate(R.layout.item_parts_order_detail_layout, null)
                Glide.with(mContext).load(goods.tupian).into(partView.mItemPartsImage)
                partView.mItemPartsName.text = goods.name
                partView.mItemPartsPrice.text = goods.goods_price
                partView.mItemPartsSize.text = sizeFormat
                partView.mItemPartsCount.text = "x%s".format(goods.goods_number)
                parent.mOrderListGoodsLayout.addView(partView)
            }

            // This is cleared first because the lines below only append, and a recycled row would
            // otherwise keep its old text.
            parent.mTvTotalPrice.text = ""
            // With a discount, the original total is shown as zong + jian, so zong 80 and jian 20
            // show a total of 100 and a discount of 20. An unpaid order (status 0) then lists any
            // balance already paid (yue) and the amount still due (money). Any other status shows
            // zong as the amount paid.
            if (it.jian > 0){
                val newPrice = it.zong + it.jian
                parent.mTvTotalPrice.append("总价 ¥ %s,优惠 ¥ %s,".format(newPrice, it.jian))
                if (it.status == "0"){
                    if (it.yue > 0){
                        parent.mTvTotalPrice.append("已付 ¥ %s,".format(it.yue))
                    }
                    parent.mTvTotalPrice.append("需付 ¥ %s".format(it.money))
                }else{
                    parent.mTvTotalPrice.append("实付 ¥ %s".format(it.zong))
                }
            }else{
                // Without a discount the same paid and due rules apply, but the total is zong
                // alone.
                parent.mTvTotalPrice.append("总价 ¥ %s,".format(it.zong))
                if (it.status == "0"){
                    if (it.yue > 0){
                        parent.mTvTotalPrice.append("已付 ¥ %s,".format(it.yue))
                    }
                    parent.mTvTotalPrice.append("需付 ¥ %s".format(it.money))
                }else{
                    parent.mTvTotalPrice.append("实付 ¥ %s".format(it.zong))
                }
            }
            // These are registered on every bind so that taps on these buttons reach the hosting
            // screen's item-child listener.
            helper.addOnClickListener(R.id.mTvCallShop)
                .addOnClickListener(R.id.mTvDelete)
                .addOnClickListener(R.id.mTvCancelOrder)
                .addOnClickListener(R.id.mTvPay)
                .addOnClickListener(R.id.mTvConfirmReceive)
        }

    }
}
