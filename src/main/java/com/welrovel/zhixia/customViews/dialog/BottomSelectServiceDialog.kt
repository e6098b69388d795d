/*
 * Offers phone or wx service from a bottom sheet. Each choice closes the dialog, notifies the
 * optional listener, then acts: it dials the number given to show(phone) or calls
 * NXPayExt.wxService. Cancel closes without a callback.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.welrovel.zhixia.R
import com.welrovel.zhixia.utils.NXPayExt
import com.welrovel.zhixia.utils.callPhone
import kotlinx.android.synthetic.main.dialog_bottom_select_service.*

class BottomSelectServiceDialog(val activity: Activity) : Dialog(activity, R.style.dialog) {

    private var mListener: OnSelectServiceListener? = null

    // Set only by show(phone). Through the inherited show() it stays null, or keeps the last
    // number passed.
    private var mPhoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bottom_select_service)
        window?.let {
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.setWindowAnimations(R.style.AnimUp)
            it.setGravity(Gravity.BOTTOM)
        }
        initView()
    }

    private fun initView() {
        mPhone.setOnClickListener {
            dismiss()
            mListener?.onSelectPhoneService()
            // Runs after dismiss and the listener, so the listener is notified before callPhone.
            callPhone(activity, mPhoneNumber)
        }
        mWxService.setOnClickListener {
            dismiss()
            mListener?.onSelectWxService()
            NXPayExt.wxService(activity)
        }
        mCancel.setOnClickListener {
            dismiss()
        }
    }

    fun show(phone: String) {
        // The number is stored after super.show(). Taps arrive later on the main thread, so they
        // still see it.
        super.show()
        mPhoneNumber = phone
    }

    fun setOnSelectServiceListener(listener: OnSelectServiceListener) {
        mListener = listener
    }

    interface OnSelectServiceListener {
        fun onSelectPhoneService()
        fun onSelectWxService()
    }
}
