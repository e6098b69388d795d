/*
 * Builds a dialog from any layout with a chosen theme, window animation and screen edge. The
 * layout is inflated at construction, so callers can reach child views through view before the
 * dialog is shown.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welrovel.zhixia.R

class CommonDialog(val mContext: Context,
                   val mLayout: Int,
                   val mStyle: Int = R.style.dialog,
                   val animStyle: Int = R.style.AnimUp,
                   val gravity: Int = Gravity.BOTTOM): Dialog(mContext, mStyle) {

    /**
     * Inflated with no parent, so the root's XML layout params are ignored. The window width is
     * forced in onCreate instead.
     */
    val view: View = LayoutInflater.from(mContext).inflate(mLayout, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(view)
        window?.let {
            // The dialog spans the full width. gravity sets which screen edge it sits on.
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.setWindowAnimations(animStyle)
            it.setGravity(gravity)
        }
    }
}
