/*
 * Renders coupons: the image is loaded with Glide, and the discount, minimum-spend and validity
 * texts are filled from the item.
 */
package com.welrovel.zhixia.views.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.CouponListBean
import kotlinx.android.synthetic.main.item_coupon_list_layout.view.*

class CouponListAdapter : BaseQuickAdapter<CouponListBean.Data, BaseViewHolder>(R.layout.item_coupon_list_layout) {
    override fun convert(helper: BaseViewHolder, item: CouponListBean.Data) {
        helper.itemView.run {
            // The load is bound to the adapter's mContext, so the request follows that context's
            // lifecycle.
            Glide.with(mContext)
                .load(item.img)
                .into(mItemCouponImg)
            mItemCouponJian.text = item.jian
            // For example, man "100" gives "满100元可用" and time "7" gives "领取后7天内有效".
            mItemCouponMan.text = String.format("满%s元可用",item.man)
            mItemCouponTime.text = String.format("领取后%s天内有效",item.time)
        }
    }
}
