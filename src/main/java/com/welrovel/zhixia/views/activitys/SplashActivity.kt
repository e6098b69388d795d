/*
 * Launch screen that waits briefly and then either shows the privacy dialog, if no acceptance
 * marker is cached, or opens the main screen or the login screen depending on login state.
 * Accepting the dialog stores the marker, initializes push, and goes to login; declining just
 * closes. The stored marker is what skips the dialog on later launches.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import com.umeng.message.PushAgent
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.common.PushHelper
import com.welrovel.zhixia.customViews.dialog.PrivacyPolicyDialog
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.NXMainUI
import com.welrovel.zhixia.views.MainActivity
import com.welrovel.zhixia.views.activitys.base.BaseActivity

class SplashActivity : BaseActivity(R.layout.activity_splash) {

    /**
     * Built lazily, so it only exists on a launch where the marker is missing.
     */
    private val mDialog: PrivacyPolicyDialog by lazy {
        PrivacyPolicyDialog(mActivity).apply {
            setOnPrivacyClickListener(object : PrivacyPolicyDialog.OnPrivacyClickListener {
                override fun onNext() {
                    // Any non-empty value passes the check in initData on later launches.
                    ACache.getFile(mContext).put("privacy_policy", "privacy_policy")
                    // Push setup runs only after the user has accepted.
                    PushHelper.init(applicationContext)
                    startActivity(Intent(mContext, LoginActivity::class.java))
                    finish()
                }

                override fun onExit() {
                    finish()
                }

            })
        }
    }

    override fun initView() {
        setFullScreen()
        PushAgent.getInstance(this).onAppStart();

    }

    override fun initData() {
        // The routing runs after the delay passed to NXMainUI.
        NXMainUI(500) {
            val privacyPolicy = ACache.getFile(mContext).getAsString("privacy_policy")
            // Leaves the block without calling finish; the dialog's handlers do that instead.
            if (privacyPolicy.isNullOrEmpty()) {
                mDialog.show()
                return@NXMainUI
            }
            if (PersonalInfoManger.mInstance.isLogin) {
                startActivity(Intent(mContext, MainActivity::class.java))
            } else {
                startActivity(Intent(mContext, LoginActivity::class.java))
            }
            finish()
        }
    }

}
