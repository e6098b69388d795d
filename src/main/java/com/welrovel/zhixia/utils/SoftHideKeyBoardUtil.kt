/*
 * Watches each global layout of the activity's content child. While the keyboard appears to be up,
 * it sets the child's height so the child ends at the bottom of the visible window frame;
 * otherwise it restores MATCH_PARENT.
 */
package com.welrovel.zhixia.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 软键盘弹出时把内容布局缩到可见区域内，避免遮住底部的输入框
 * （沉浸式状态栏下 adjustResize 不起作用时使用）。构造即生效。
 */
class SoftHideKeyBoardUtil(activity: Activity) {

    private val mContent: View = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)

    init {
        mContent.viewTreeObserver.addOnGlobalLayoutListener { resizeContent() }
    }

    private fun resizeContent() {
        val visible = Rect()
        mContent.getWindowVisibleDisplayFrame(visible)
        val rootHeight = mContent.rootView.height
        // More than a quarter of the window hidden below the visible frame means the keyboard is up.
        val height = if (rootHeight - visible.bottom > rootHeight / 4) {
            val location = IntArray(2)
            mContent.getLocationOnScreen(location)
            // The height runs from the view's top on screen down to the visible bottom; e.g. top
            // 75 and visible bottom 1200 give 1125.
            visible.bottom - location[1]
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        val params = mContent.layoutParams
        // Only a changed height calls requestLayout, which fires this listener again; an equal
        // value on the next pass ends the cycle.
        if (params.height != height) {
            params.height = height
            mContent.requestLayout()
        }
    }
}
