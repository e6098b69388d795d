/*
 * Handles sign-in. A click checks the terms toggle, posts the typed credentials and the push
 * device token as a form request, and sends the string reply to loginSuccess or loginFailed, which
 * both hide the progress indicator. The reply is first parsed for its code alone, then parsed
 * again as either the success or the error shape. Other buttons open registration, password reset,
 * or the two agreement pages in H5Activity, and two local flags track the terms and
 * remember-password toggles.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.ActivityManager
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.common.PushConstants
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.LoginSuccessBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.views.MainActivity
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_login.*

import java.util.ArrayList

class LoginActivity : BaseActivity(R.layout.activity_login) {
    private var mIsSelected = false
    /**
     * This starts false, so login is refused with a toast until the agreement layout has been
     * tapped an odd number of times.
     */
    private var mIsAgreement = false

    override fun initView() {
        mLoginBut.setOnClickListener {
            if (!mIsAgreement) {
                ToastUtils.show("请同意服务条款")
                return@setOnClickListener
            }
            showProgress()
            login()
        }

        mLoginRegister.setOnClickListener {
            startActivity(Intent(mContext, RegisterActivity::class.java))
        }

        mLoginForgetPwd.setOnClickListener {
            startActivity(Intent(mContext, ForgetPasswordActivity::class.java))
        }

        // The label and the icon share one toggle, so a tap on either flips the same flag.
        mLoginRememberPwd.setOnClickListener { setRememberPwdLayout() }

        mLoginRememberPwdIcon.setOnClickListener { setRememberPwdLayout() }

        mAgreementLayout.setOnClickListener {
            mIsAgreement = !mIsAgreement
            mAgreementIcon.setImageResource(if (mIsAgreement) R.drawable.select_icon
                else R.drawable.unselect_icon)
        }

        mTvUserAgreement.setOnClickListener {
            startActivity(Intent(mContext, H5Activity::class.java)
                .putExtra("mH5Url", "http://terms-site.example/fuwuxieyi.html")
                .putExtra("mH5Title", "用户协议"))
        }

        mTvPrivateAgreement.setOnClickListener {
            startActivity(Intent(mContext, H5Activity::class.java)
                .putExtra("mH5Url", "http://privacy-site.example/yinsixieyi.html")
                .putExtra("mH5Title", "隐私政策"))
        }
    }

    private fun login() {
        showProgress()
        val params = ArrayList<Pair<String, Any?>>()
        params.add("username" to mLoginUser.text.toString())
        params.add("password" to mLoginPwd.text.toString())
        params.add("biaoshi" to PushConstants.DEVICE_TOKEN)
        "interface.php/home/index/login".httpPost(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val value = result.value
                    // The server answers code "10000" on a successful login
                    if (runCatching { GsonUtil.instance.fromJson(value, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                        val successBean = GsonUtil.instance.fromJson(value, LoginSuccessBean::class.java)
                        loginSuccess(successBean)
                    } else {
                        // If the body cannot be read as a code-and-message object, a fixed
                        // fallback text is shown instead.
                        try {
                            val codeAndMsgBean = GsonUtil.instance.fromJson(value, CodeAndMsgBean::class.java)
                            loginFailed(codeAndMsgBean.msg)
                        } catch (e: Exception) {
                            loginFailed("数据异常")
                        }
                    }
                }
                is Result.Failure -> {
                    // Transport errors show the exception message, or a fixed text when it has
                    // none.
                    loginFailed(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    private fun loginSuccess(bean: LoginSuccessBean) {
        hideProgress()
        // msg carries the user profile. When it is null, only the progress indicator is hidden,
        // with no navigation or message.
        bean.msg?.let {
            // The flag is set before the profile is stored, so the stored object already carries
            // the logged-in state.
            it.isUserLogin = true
            PersonalInfoManger.mInstance.setPersonalInfo(it)
            startActivity(Intent(mContext, MainActivity::class.java))
            ActivityManager.mInstance.removeAllExceptMainActivity()
        }
    }

    private fun loginFailed(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }

    private fun setRememberPwdLayout() {
        mIsSelected = !mIsSelected
        mLoginRememberPwdIcon.setImageResource(
            if (mIsSelected) R.drawable.xuanzhong_icon
            else R.drawable.weixuanzhong_icon)
    }
}
