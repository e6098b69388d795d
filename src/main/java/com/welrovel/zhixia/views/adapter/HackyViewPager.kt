/*
 * A ViewPager that catches an IllegalArgumentException thrown while intercepting touch events.
 */
package com.welrovel.zhixia.views.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class HackyViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When the exception is caught, false is returned, so the event is not intercepted and
        // goes on to the child views.
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: IllegalArgumentException) {
            false
        }
    }
}
