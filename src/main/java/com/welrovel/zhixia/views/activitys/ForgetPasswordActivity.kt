/*
 * Resets a forgotten password in two server round trips. One click posts the phone number to
 * request a verification code and starts a 60-second countdown on the send button; another
 * validates the form and posts the new password with that code. Both responses take the same path:
 * the body is first read as a CodeBean to compare its code with Constants.SUCCESS, then read again
 * for the success handler, or as a CodeAndMsgBean whose msg goes to error(). The lazy timer is
 * cancelled in onDestroy so its callbacks stop touching the button once the screen is gone.
 */
package com.welrovel.zhixia.views.activitys

import android.os.CountDownTimer
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_forget_password.*

class ForgetPasswordActivity : BaseActivity(R.layout.activity_forget_password) {

    // Created on first access and reused; with 60000 ms in total and a 1000 ms interval it ticks
    // about once a second for a minute.
    private val countDownTimer by lazy {
        object : CountDownTimer(60000, 1000) {
            /**
             * The send button is enabled again only when the full minute has run out, since the
             * click handler disabled it.
             */
            override fun onFinish() {
                mForgetSendSms.isEnabled = true
                mForgetSendSms.text = "获取验证码"
            }

            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, by integer division, so 42700 ms shows "42s".
                mForgetSendSms.text = "${millisUntilFinished / 1000}s"
            }
        }
    }

    override fun initView() {
        mCommonTitle.text = "找回密码"
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        mForgetSendSms.setOnClickListener {
            // The countdown starts before the request is sent and runs whatever the response is.
            countDownTimer.start()
            it.isEnabled = false
            sms()
        }
        mForgetBut.setOnClickListener {
            forgetPwd()
        }
    }

    override fun initData() {
    }


    private fun sms() {
        "interface.php/home/index/verification".httpPost(listOf("phone" to mForgetPhone.text.toString()))
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val output = result.value
                            // runCatching turns a parse exception into null instead of letting it
                            // escape the callback. A matching code sends the body down the success
                            // path.
                            if (runCatching { GsonUtil.instance.fromJson(output, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                                val smsResult = GsonUtil.instance.fromJson(output, CodeAndMsgBean::class.java)
                                smsSuccess(smsResult)
                            } else {
                                // A non-success body is read for its msg. If that parse also
                                // throws, a fixed data-error toast is shown instead.
                                try {
                                    val error = GsonUtil.instance.fromJson(output, CodeAndMsgBean::class.java)
                                    error(error.msg)
                                } catch (e: Exception) {
                                    error("数据异常")
                                }

                            }
                        }
                        is Result.Failure -> {
                            // On a transport failure the exception's message is shown, or a
                            // generic network-error text when it has none.
                            error(result.error.message ?: "网络连接错误")
                        }
                    }
                }
    }

    private fun forgetPwd() {
        // The checks run in this order, and the first one that fails toasts and returns before
        // showProgress. For example, if both passwords are filled but differ, the mismatch toast
        // appears even when the phone field is empty.
        if (mForgetPwd.text.isEmpty()) {
            ToastUtils.show("请输入密码")
            return
        }
        if (mForgetPwd2.text.isEmpty()) {
            ToastUtils.show("请再次输入密码")
            return
        }
        if (mForgetPwd.text.toString() != mForgetPwd2.text.toString()) {
            ToastUtils.show("两次密码不一致")
            return
        }
        if (mForgetPhone.text.isEmpty()) {
            ToastUtils.show("请输入手机号")
            return
        }
        if (mForgetSms.text.isEmpty()) {
            ToastUtils.show("请输入验证码")
            return
        }
        showProgress()
        // Both password copies are sent, under password and repass, together with the phone number
        // and the code.
        val params = mutableListOf<Pair<String, Any?>>()
        params.add("password" to mForgetPwd.text.toString())
        params.add("repass" to mForgetPwd2.text.toString())
        params.add("phone" to mForgetPhone.text.toString())
        params.add("verification" to mForgetSms.text.toString())
        "interface.php/home/index/repass".httpPost(params)
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val output = result.value
                            // This is the same two-step parse as in sms(). On success only the
                            // code is needed, so the body is read as a CodeBean again.
                            if (runCatching { GsonUtil.instance.fromJson(output, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                                val forgetSuccess = GsonUtil.instance.fromJson(output, CodeBean::class.java)
                                forgetPwdSuccess(forgetSuccess)
                            } else {
                                try {
                                    val error = GsonUtil.instance.fromJson(output, CodeAndMsgBean::class.java)
                                    error(error.msg)
                                } catch (e: Exception) {
                                    error("数据异常")
                                }

                            }
                        }
                        is Result.Failure -> {
                            error(result.error.message ?: "网络连接错误")
                        }
                    }
                }
    }


    /**
     * 验证码发送成功
     */
    private fun smsSuccess(result: CodeAndMsgBean) {
        ToastUtils.show(result.msg)
    }

    /**
     * 忘记密码成功
     */
    private fun forgetPwdSuccess(result: CodeBean) {
        // Hides the progress that forgetPwd showed before the screen closes.
        hideProgress()
        ToastUtils.show("密码重置成功")
        finish()
    }


    // Both requests share this failure handler. It hides progress for sms() too, which never
    // showed any.
    private fun error(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any pending onTick or onFinish calls.
        countDownTimer.cancel()
    }
}
