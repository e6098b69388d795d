/*
 * Hosts three child pages (classify, VIN and car type) in a ViewPager with matching titles, and
 * links the TabLayout to that pager.
 */
package com.welrovel.zhixia.views.fragment

import androidx.viewpager.widget.ViewPager
import com.welrovel.zhixia.R
import com.welrovel.zhixia.customViews.tablayout.TabLayout
import com.welrovel.zhixia.views.adapter.CustomPagerAdapter
import com.welrovel.zhixia.views.fragment.base.BaseFragment

/**
 * 配件查询 fragment
 */
class PartsFragment : BaseFragment(R.layout.fragment_parts) {

    override fun initView() {
        val fragments = listOf(PartsClassifyFragment(), PartsVinFragment(), PartsCarTypeFragment())
        val titles = arrayOf("分类", "VIN码", "车型")
        val partsAdapter = CustomPagerAdapter(childFragmentManager, fragments, titles)

        requireView().findViewById<ViewPager>(R.id.mViewPager).apply {
            // With three fragments the limit is 2, so every page stays alive once created instead
            // of being rebuilt on tab switches.
            offscreenPageLimit = fragments.size - 1
            adapter = partsAdapter
        }
        requireView().findViewById<TabLayout>(R.id.mTabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.mViewPager))
    }

}
