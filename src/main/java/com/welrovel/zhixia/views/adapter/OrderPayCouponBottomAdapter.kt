/*
 * Lists the coupons that can be picked on the pay screen, styling each row blue or gray from its
 * isSelect flag and showing its discount, threshold and expiry. setSelectPosition keeps at most
 * one coupon selected: it clears every flag, marks the chosen one and redraws the whole list.
 * convert then restyles each row from those flags.
 */
package com.welrovel.zhixia.views.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.OrderCouponListBean
import kotlinx.android.synthetic.main.item_order_pay_coupon_bottom_layout.view.*

class OrderPayCouponBottomAdapter(couponList: List<OrderCouponListBean.Data>) : BaseQuickAdapter<OrderCouponListBean.Data, BaseViewHolder>(R.layout.item_order_pay_coupon_bottom_layout, couponList) {
    override fun convert(helper: BaseViewHolder, item: OrderCouponListBean.Data) {
        item.let {
            val parent = helper.itemView
            if (it.isSelect){
                parent.setBackgroundResource(R.drawable.bg_coupon_blue)
                parent.mItemOrderCouponBut.text = "已选择"
                parent.mItemOrderCouponBut.setTextColor(Color.parseColor("#059EEE"))
                parent.mItemOrderCouponBut.setBackgroundResource(R.drawable.width1_blue_bg)
            }else{
                parent.setBackgroundResource(R.drawable.bg_coupon_gray)
                parent.mItemOrderCouponBut.text = "选择"
                parent.mItemOrderCouponBut.setTextColor(Color.parseColor("#999999"))
                parent.mItemOrderCouponBut.setBackgroundResource(R.drawable.width1_gray_bg)
            }

            parent.mItemOrderCouponJian.text = it.jian

            // For example, man 100 and jian 10 give 满 100 减 10.
            parent.mItemOrderCouponMan.text = "满 %s 减 %s".format(it.man, it.jian)
            // An empty endtime is shown as never expiring.
            parent.mItemOrderCouponTime.text = "有效期：%s".format(if (it.endtime.isNotEmpty()) it.endtime else "永久有效")
        }
    }

    fun setSelectPosition(position: Int){
        data.forEach {
            it.isSelect = false
        }
        // position must be a valid index into data, or this throws IndexOutOfBoundsException after
        // every flag has already been cleared.
        data[position].isSelect = true
        notifyDataSetChanged()
    }
}
