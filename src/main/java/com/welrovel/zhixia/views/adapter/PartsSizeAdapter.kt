/*
 * Supplies the size tags for a FlowLayout and draws each size's value as a TextView. A checked
 * size is orange with white text, and an unchecked one is light grey with dark text. The checked
 * state is stored on each SizeData item, and initPosition changes it and asks the layout to
 * redraw.
 */
package com.welrovel.zhixia.views.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.welrovel.zhixia.R
import com.welrovel.zhixia.customViews.flowlayout.FlowLayout
import com.welrovel.zhixia.customViews.flowlayout.TagAdapter
import com.welrovel.zhixia.model.bean.DetailBean

class PartsSizeAdapter(val mContext: Context, val list: List<DetailBean.Data.SizeData>) : TagAdapter<DetailBean.Data.SizeData>(list) {
    override fun getView(parent: FlowLayout?, position: Int, item: DetailBean.Data.SizeData): View {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_size_label_layout, null) as TextView
        view.text = item.value
        if (item.isChecked) {
            view.setBackgroundColor(Color.parseColor("#FE6026"))
            view.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            view.setBackgroundColor(Color.parseColor("#EFEFEF"))
            view.setTextColor(Color.parseColor("#333333"))
        }
        return view
    }

    fun initPosition(position: Int) {
        // Toggles the tapped size and clears all others, so at most one size stays checked.
        // Tapping a size that is already checked leaves none checked.
        for (index in data.indices) {
            if (index == position) {
                data[index].isChecked = !data[index].isChecked
            } else {
                data[index].isChecked = false
            }
        }
        notifyDataChanged()
    }
}
