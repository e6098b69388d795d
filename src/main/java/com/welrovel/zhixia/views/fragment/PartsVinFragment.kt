package com.welrovel.zhixia.views.fragment

import com.welrovel.zhixia.R
import com.welrovel.zhixia.views.fragment.base.BaseFragment

/**
 * 配件查询 VIN码 fragment
 */
class PartsVinFragment : BaseFragment(R.layout.fragment_parts_vin){

}
