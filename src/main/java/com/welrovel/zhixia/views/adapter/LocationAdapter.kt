/*
 * Lists location results, showing only the district of each CurrentCityBean in the row's single
 * text view.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.event.CurrentCityBean
import kotlinx.android.synthetic.main.item_location_layout.view.*

class LocationAdapter : BaseQuickAdapter<CurrentCityBean, BaseViewHolder>(R.layout.item_location_layout) {
    override fun convert(helper: BaseViewHolder, item: CurrentCityBean) {
        helper.itemView.run {
            mTvName.text = item.district
        }
    }
}
