/*
 * Shows the top-level categories as a selectable list: the selected row is white with its line
 * shown, the others grey with the line hidden. Selection is kept in each item's isSelect flag.
 * Both initCheckedData overloads clear every flag, set one, and redraw the whole list.
 */
package com.welrovel.zhixia.views.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.ClassifyBean
import com.welrovel.zhixia.utils.hide
import com.welrovel.zhixia.utils.show
import kotlinx.android.synthetic.main.item_parts_classify_name.view.*

class PartsClassifyNameAdapter : BaseQuickAdapter<ClassifyBean.Data, BaseViewHolder>(R.layout.item_parts_classify_name) {
    override fun convert(helper: BaseViewHolder, item: ClassifyBean.Data) {
        if (item.isSelect) {
            helper.itemView.mPartsClassifyLine.show()
            helper.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        } else {
            helper.itemView.mPartsClassifyLine.hide()
            helper.itemView.setBackgroundColor(Color.parseColor("#EEEEEE"))
        }
        helper.itemView.mPartsClassifyName.text = item.category
    }

    /**
     * 默认选中
     */
    fun initCheckedData(position: Int) {
        // position must be a valid index into data; exactly one item ends up selected.
        for (datum in data) {
            datum.isSelect = false
        }
        data[position].isSelect = true
        notifyDataSetChanged()
    }

    /**
     * 层级选中
     */
    fun initCheckedData(title: String): Int {
        // An empty list returns 0 and selects nothing.
        if (data.isEmpty()) {
            return 0
        }
        for (datum in data) {
            datum.isSelect = false
        }
        var isContainTitle = false
        var checkedIndex: Int = 0
        // Picks the first category that contains title as a substring; e.g. with categories ["AB",
        // "BC"] and title "B", index 0 wins.
        for ((index, datum) in data.withIndex()) {
            if (datum.category.contains(title)) {
                data[index].isSelect = true
                checkedIndex = index
                isContainTitle = true
                break
            }
        }
        // With no match the first item is selected and 0 is returned, the same index a match at
        // position 0 would give.
        if (!isContainTitle) {
            data[0].isSelect = true
        }
        notifyDataSetChanged()
        return checkedIndex
    }
}
