/*
 * Shows a full-width bottom sheet for choosing how to pay. It sends "type_wx_pay" or
 * "type_balance_pay" to the registered listener and then dismisses. Cancel dismisses without any
 * callback. The listener is read only when a button is tapped, so it may be set before or after
 * the dialog is shown.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.welrovel.zhixia.R
import kotlinx.android.synthetic.main.dialog_bottom_select_pay_type.*

class BottomSelectPayTypeDialog(val activity: Activity) : Dialog(activity, R.style.dialog) {

    private var mListener: OnSelectPayTypeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic views used in initView resolve only after this content is set.
        setContentView(R.layout.dialog_bottom_select_pay_type)
        window?.let {
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.setWindowAnimations(R.style.AnimUp)
            it.setGravity(Gravity.BOTTOM)
        }
        initView()
    }

    private fun initView() {
        // Without a listener, the tap only closes the dialog.
        mWxPay.setOnClickListener {
            if (mListener != null) {
                mListener?.onSelectPayType("type_wx_pay")
            }
            dismiss()
        }
        mBalancePay.setOnClickListener {
            if (mListener != null) {
                mListener?.onSelectPayType("type_balance_pay")
            }
            dismiss()
        }
        // No callback here, so the caller cannot tell cancel apart from other ways the dialog is
        // dismissed.
        mCancel.setOnClickListener {
            dismiss()
        }
    }

    fun setOnSelectPayTypeListener(listener: OnSelectPayTypeListener) {
        mListener = listener
    }

    interface OnSelectPayTypeListener {
        fun onSelectPayType(payType: String)
    }

}
