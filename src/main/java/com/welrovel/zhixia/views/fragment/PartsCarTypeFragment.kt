/*
 * A fragment whose only behavior is inflating its layout through BaseFragment.
 */
package com.welrovel.zhixia.views.fragment

import com.welrovel.zhixia.R
import com.welrovel.zhixia.views.fragment.base.BaseFragment

class PartsCarTypeFragment : BaseFragment(R.layout.fragment_parts_car_type)
