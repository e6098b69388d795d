/*
 * Binds each child category of a ClassifyBean to one list row, showing its image and its category
 * name.
 */
package com.welrovel.zhixia.views.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.ClassifyBean
import kotlinx.android.synthetic.main.item_parts_classify_list.view.*

class PartsClassifyListAdapter :BaseQuickAdapter<ClassifyBean.ChildData, BaseViewHolder>(R.layout.item_parts_classify_list){
    override fun convert(helper: BaseViewHolder, item: ClassifyBean.ChildData) {
        // Glide fetches cateimg, scales it to 400x400 with center cropping, and shows
        // default_banner_icon if the load fails.
        Glide.with(mContext).load(item.cateimg).override(400, 400).centerCrop().error(R.drawable.default_banner_icon).into(helper.itemView.mPartsClassifyListImage)
        helper.itemView.mPartsClassifyListName.text = item.category
    }
}
