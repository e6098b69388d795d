/*
 * Shows home-page categories as rows, each with an icon and a title.
 */
package com.welrovel.zhixia.views.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.HomeClassifyBean
import kotlinx.android.synthetic.main.item_home_classify_layout.view.*

class HomeClassifyAdapter : BaseQuickAdapter<HomeClassifyBean, BaseViewHolder>(R.layout.item_home_classify_layout) {
    override fun convert(helper: BaseViewHolder, item: HomeClassifyBean) {
        helper.itemView.run {
            // Whatever imgRes holds is passed to Glide, which loads it into the icon view.
            Glide.with(mContext)
                .load(item.imgRes)
                .into(mItemHomeClassifyIcon)
            mItemHomeClassifyName.text = item.title
        }
    }
}
