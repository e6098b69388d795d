/*
 * Turns a ViewPager's pages into equal-width title views and keeps them in step both ways. A tap
 * sets the pager's current item, and the page listener then recolours the titles through select.
 */
package com.welrovel.zhixia.customViews.tablayout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * 简单的标签栏：每页一个标题，点击切换 ViewPager 页面，当前页的标题高亮。
 */
class TabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        // Clearing first lets a later call rebuild the titles; with no adapter the bar stays empty
        // and no listener is added.
        removeAllViews()
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            addView(TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                // The vertical padding is 24 raw pixels, not dp.
                setPadding(0, 24, 0, 24)
                setOnClickListener { viewPager.currentItem = i }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // Highlights the page shown now, since the listener fires only on later changes.
        select(viewPager.currentItem)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
    }

    private fun select(position: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).apply {
                // Every child is cast to TextView, which holds as long as only setupWithViewPager
                // adds children.
                isSelected = i == position
                setTextColor(if (i == position) Color.parseColor("#2a82e4") else Color.parseColor("#333333"))
            }
        }
    }
}
