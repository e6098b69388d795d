/*
 * Final registration screen: its button opens LoginActivity and then calls
 * removeAllExceptLoginActivity on ActivityManager's shared instance.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.ActivityManager
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_register_success.*

class RegisterSuccessActivity : BaseActivity(R.layout.activity_register_success) {

    override fun initView() {
        mSuccessBut.setOnClickListener {
            startActivity(Intent(mContext, LoginActivity::class.java))
            ActivityManager
                .mInstance
                .removeAllExceptLoginActivity()
        }
    }
}
