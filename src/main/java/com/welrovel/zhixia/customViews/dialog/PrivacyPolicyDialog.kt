/*
 * Shows a consent dialog that can't be closed by the back key or an outside tap, with two buttons
 * and a body text built from plain text plus two tappable, coloured titles. Each title opens
 * H5Activity with a page address and a title passed as extras. Each button dismisses the dialog
 * first and then reports the choice to the listener, if one has been set. onCreate sets the layout
 * before initView runs, because initView and setAgreementText find their views in that layout.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrovel.zhixia.MyApplication
import com.welrovel.zhixia.R
import com.welrovel.zhixia.views.activitys.H5Activity

class PrivacyPolicyDialog(val activity: Activity): Dialog(activity, R.style.dialog) {

    /**
     * Stays null until setOnPrivacyClickListener is called; both button handlers use safe calls,
     * so without a listener a tap only dismisses the dialog.
     */
    private var mListener: OnPrivacyClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy_policy)
        val window = window
        // The window can be null, so the width, animation and centre gravity are applied only when
        // it exists.
        if (window != null) {
            val layoutParams = window.attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.setWindowAnimations(R.style.dialog_anim_style)
            window.setGravity(Gravity.CENTER)
        }

        // With both flags off, the back key and outside taps don't close the dialog; in the shown
        // code it closes through the two buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.no).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // dismiss runs before the callback, so the listener acts on an already dismissed
                // dialog.
                dismiss()
                mListener?.onExit()
            }
        })
        findViewById<TextView>(R.id.yes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                mListener?.onNext()
            }
        })
        setAgreementText()
    }


    fun setOnPrivacyClickListener(listener: OnPrivacyClickListener) {
        mListener = listener
    }

    /**
     * onExit is sent from the button with id no, and onNext from the button with id yes.
     */
    interface OnPrivacyClickListener {
        fun onExit()

        /**
         * 下一步
         */
        fun onNext()
    }

    private fun setAgreementText() {
        // The builder is filled in this order: intro sentence, privacy title, connector, agreement
        // title, numbered list. Appending a SpannableString copies its spans into the builder at
        // the shifted offsets.
        val spanStr = SpannableStringBuilder()
        spanStr.append("　　感谢您使用示例应用，我们依据最新的监管要求更新了示例应用")

        val spannableString1 = SpannableString("《隐私政策》")

        // The span covers the whole title, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text appended next to the title from being pulled into the span.
        spannableString1.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                activity.startActivity(Intent(activity, H5Activity::class.java).putExtra("mH5Url", "http://policy.example/yinsixieyi.html").putExtra("mH5Title", "隐私政策"))

            }

            // super is not called here, so the default link colour and underline are not applied.
            // Only the underline is turned off, and the colour comes from the ForegroundColorSpan
            // set below.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, 0, spannableString1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val policyColor = ForegroundColorSpan(Color.parseColor("#FF2CC972"))
        //设置指定位置文字的颜色
        spannableString1.setSpan(
            policyColor,
            0,
            spannableString1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanStr.append(spannableString1)

        spanStr.append("和")

        val spannableString2 = SpannableString("《用户协议》")

        spannableString2.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                activity.startActivity(Intent(activity, H5Activity::class.java).putExtra("mH5Url", "http://terms.example/fuwuxieyi.html").putExtra("mH5Title", "用户协议"))

            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, 0, spannableString2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // This is a new span instance rather than the one used above. A single span object holds
        // only one range in a Spannable, so reusing it in the same builder would colour only one
        // title.
        val agreementColor = ForegroundColorSpan(Color.parseColor("#FF2CC972"))
        //设置指定位置文字的颜色
        spannableString2.setSpan(
            agreementColor,
            0,
            spannableString2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanStr.append(spannableString2)
        spanStr.append("，特向您说明如下：\n" +
                " 1、为向您提供交易相关的基础功能，我们会收集您的手机号、姓名、银行卡号、营业执照图片、门头图片等信息。\n" +
                " 2、为了能够上传头像和拍摄照片，我们需要您的相机、内存读取权限。\n" +
                " 3、为向您提供更好的售后服务，我们需要您提供收件人、手机号、配送地址信息。\n" +
                " 4、为向您提供更优质的服务，我们会在运营中可能会发送一类或多类通知，用于用户消息通知，您有权拒绝授权，拒绝后不影响使用其他服务。\n" +
                " 5、为向您推荐附近商户，我们需要您授权我们获取您的定位权限，您有权拒绝授权，拒绝后不影响使用其他服务。\n" +
                " 6、我们会采取先进的安全机制保护您的数据安全。\n" +
                " 7、未经您的同意，我们不会从第三方处获取、共享或向其提供您的信息。\n" +
                " 8、您可以查询、更正、删除您的个人信息。\n" +
                " 如您同意相关协议，请点击“同意”开始使用，我们会尽力保护您的个人信息安全。")

        val content = findViewById<TextView>(R.id.content);
        // Without LinkMovementMethod the TextView doesn't pass taps to ClickableSpans, so the
        // titles wouldn't open anything.
        content.setMovementMethod(LinkMovementMethod.getInstance())
        content.setText(spanStr)
        // A transparent highlight colour stops a background from flashing over a title when it is
        // tapped.
        content.setHighlightColor(ContextCompat.getColor(MyApplication.APPLICATION, R.color.transparent))
    }

}
