/*
 * Serves a list of fragments and their titles to a ViewPager and keeps pages alive instead of
 * destroying them. setFragments lets the whole fragment list be replaced at runtime.
 */
package com.welrovel.zhixia.views.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class CustomPagerAdapter(val manager: FragmentManager, var fragmentList: List<Fragment>, val strArray: Array<String>) :FragmentStatePagerAdapter(manager) {
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Titles are matched by index, and a position past the end of strArray gets an empty
        // title; three fragments with two titles leave the third title blank.
        return if (strArray.size>position) strArray[position] else ""
    }

    // Pages are intentionally not destroyed so their fragments stay alive.
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
    }

    /**
     * Removes every current fragment from the manager in one transaction, then installs the new
     * list and asks the pager to rebuild.
     */
    fun setFragments(fragments: ArrayList<Fragment>) {
        val ft = manager.beginTransaction()
        for (fragment in this.fragmentList) {
            ft.remove(fragment)
        }
        ft.commit()
        // Runs the removal at once rather than later, so the old fragments are gone before the new
        // list is set.
        manager.executePendingTransactions()
        this.fragmentList = fragments
        notifyDataSetChanged()
    }
}
