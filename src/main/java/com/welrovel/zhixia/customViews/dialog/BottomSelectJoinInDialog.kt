/*
 * Shows a full-width bottom sheet with two answers. A tap sends the string "是" or "否" to the
 * listener registered through setOnSelectJoinInListener, then closes the dialog. The window is set
 * up in onCreate, after setContentView, so the views that initView uses already exist.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.welrovel.zhixia.R
import kotlinx.android.synthetic.main.dialog_bottom_select_join_in.*

class BottomSelectJoinInDialog(val activity: Activity) : Dialog(activity, R.style.dialog) {

    private var mListener: OnSelectJoinInListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bottom_select_join_in)
        window?.let {
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.setWindowAnimations(R.style.AnimUp)
            it.setGravity(Gravity.BOTTOM)
        }
        initView()
    }

    private fun initView() {
        // The listener is read only at tap time, so it can be set before or after show. With no
        // listener set, a tap only closes the dialog.
        mYes.setOnClickListener {
            mListener?.onSelectJoinIn("是")
            dismiss()
        }
        mNo.setOnClickListener {
            mListener?.onSelectJoinIn("否")
            dismiss()
        }
    }

    fun setOnSelectJoinInListener(listener: OnSelectJoinInListener) {
        mListener = listener
    }

    interface OnSelectJoinInListener {
        fun onSelectJoinIn(joinIn: String)
    }

}
