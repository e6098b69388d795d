/*
 * Binds user address entries into list rows and lets the host change or drop the default address.
 * convert fills each row and registers the edit, delete and default buttons as child click
 * targets. The host handles those clicks and calls setCurrentDefaultAddress or
 * removeCurrentDefaultAddress with the row position.
 */
package com.welrovel.zhixia.views.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.welrovel.zhixia.MyApplication
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.UserLocationBean
import com.welrovel.zhixia.utils.ACache
import kotlinx.android.synthetic.main.item_address_layout.view.*

class AddressListAdapter : BaseQuickAdapter<UserLocationBean, BaseViewHolder> (R.layout.item_address_layout) {
    override fun convert(helper: BaseViewHolder, item: UserLocationBean) {
        helper.itemView.run {
            mName.text = item.nickName
            mPhone.text = item.phone
            mAddress.text = "${item.province}${item.city}${item.county}${item.address}"
            // Only type 1 shows the selected icon; any other value shows the unselected icon.
            mDefaultAddressIcon.setImageResource(if (item.type == 1) R.drawable.select_icon else R.drawable.unselect_icon)
        }
        helper.addOnClickListener(R.id.mEdit)
        helper.addOnClickListener(R.id.mDelete)
        helper.addOnClickListener(R.id.mDefaultAddress)
    }
    
    // Clears every entry's type before setting the chosen one to 1, so afterwards only that entry
    // shows as default; the chosen entry is also stored as the location in PersonalInfoManger.
    // position must be a valid index into data.
    fun setCurrentDefaultAddress (position: Int) {
        for (item in data) {
            item.type = 0
        }
        data[position].type = 1
        notifyDataSetChanged()
        PersonalInfoManger.mInstance.location = data[position]
    }
    
    // The cached "user_location" entry is removed whichever row is deleted, not only when the
    // default row is deleted.
    fun removeCurrentDefaultAddress(position: Int){
        remove(position)
        ACache.get(MyApplication.APPLICATION).remove("user_location")
    }
}
