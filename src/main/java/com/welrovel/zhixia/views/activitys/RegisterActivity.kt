/*
 * Requests an SMS code for the typed phone number and, once the form passes checks, forwards the
 * entered values to EditInfoActivity. The send-code button starts a shared 60-second countdown and
 * calls sms(), whose reply is shown as a toast; onDestroy cancels that timer.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.os.CountDownTimer
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity(R.layout.activity_register) {

    override fun initView() {
        mCommonTitle.text = "注册"
        mCommonBack.show()
        mCommonBack.setOnClickListener { finish() }
        mRegisterSendSms.setOnClickListener {
            // The button is disabled before the request goes out, so it cannot be tapped again
            // until onFinish re-enables it.
            countDownTimer.start()
            it.isEnabled = false
            sms()
        }
        mRegisterBut.setOnClickListener { register() }
    }

    // Built lazily on first use, which is either the first send tap or onDestroy.
    private val countDownTimer by lazy {
        object : CountDownTimer(60000L,1000L) {

            override fun onFinish() {
                mRegisterSendSms.isEnabled = true
                mRegisterSendSms.text = "获取验证码"
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 42,700 ms left shows as 42s.
                mRegisterSendSms.text = "${millisUntilFinished / 1000}s"
            }
        }
    }

    private fun sms() {
        // loads the RestSource object before sending the request
        RestSource
        "interface.php/home/index/verification"
            .httpPost(listOf("phone" to mRegisterPhone.text.toString()))
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value
                        // Only the code is read first, inside runCatching, so a body that is not
                        // valid JSON gives null and falls to the failure branch.
                        if (runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            // 成功
                            val bean = GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java)
                            smsSuccess(bean)
                        } else {
                            // 失败
                            try {
                                // Re-parsed for the server's message; if that throws, a fixed text
                                // is shown instead.
                                val bean = GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java)
                                smsFailed(bean.msg)
                            } catch (e : Exception) {
                                smsFailed("数据异常")
                            }
                        }
                    }

                    is Result.Failure -> {
                        // Shows the error's own message, or a fixed text when it has none.
                        smsFailed(result.error.message ?: "网络连接错误")
                    }
                }
            }
    }

    private fun register() {
        // Checks run as password, repeat, match, phone, then SMS code; the first failure shows one
        // toast and returns.
        if (mRegisterPwd.text.isEmpty()) {
            ToastUtils.show("请输入密码")
            return
        }

        if (mRegisterPwd2.text.isEmpty()) {
            ToastUtils.show("请再次输入密码")
            return
        }

        if (mRegisterPwd.text.toString() != mRegisterPwd2.text.toString()) {
            ToastUtils.show("两次密码不一致")
            return
        }

        if (mRegisterPhone.text.isEmpty()) {
            ToastUtils.show("请输入手机号")
            return
        }

        if (mRegisterSms.text.isEmpty()) {
            ToastUtils.show("请输入验证码")
            return
        }

        // The phone number goes out as both mUserName and mPhone, and the SMS code is passed on
        // unchecked.
        startActivity(Intent(mContext, EditInfoActivity::class.java)
            .putExtra("mUserName" , mRegisterPhone.text.toString())
            .putExtra("mPwd" , mRegisterPwd.text.toString())
            .putExtra("mPhone" , mRegisterPhone.text.toString())
            .putExtra("mSms" , mRegisterSms.text.toString())
        )
    }

    private fun smsSuccess(bean: CodeAndMsgBean) {
        ToastUtils.show(bean.msg)
    }

    private fun smsFailed(msg: String?) {
        ToastUtils.show(msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks, which would otherwise keep writing to the button after the activity is
        // destroyed.
        countDownTimer.cancel()
    }
}
