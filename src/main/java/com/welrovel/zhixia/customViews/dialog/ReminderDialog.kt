/*
 * Shows a centred, full-width message dialog with a single button that dismisses it. The caller
 * passes the message through show(content) instead of the plain show.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrovel.zhixia.R

class ReminderDialog(val activity: Activity): Dialog(activity, R.style.dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reminder)
        val window = window
        if (window != null) {
            val layoutParams = window.attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.setWindowAnimations(R.style.dialog_anim_style)
            window.setGravity(Gravity.CENTER)
        }

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.mOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })
    }

    /**
     * super.show() runs onCreate on the first show, and that call sets the layout. The message
     * view can only be found after it, so the text is assigned after showing.
     */
    fun show(content: String) {
        super.show()
        val mContent = findViewById<TextView>(R.id.mContent);
        mContent.text = content
    }

}
