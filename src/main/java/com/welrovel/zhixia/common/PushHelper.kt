/*
 * Wraps the Umeng SDK: preInit passes only the key and channel, while init adds the phone device
 * type and message secret, then registers for push and writes the returned token into
 * PushConstants.DEVICE_TOKEN.
 */
package com.welrovel.zhixia.common

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.utils.UMUtils
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent

object PushHelper {

    /**
     * 预初始化（用户同意隐私协议前即可调用）
     */
    fun preInit(context: Context) {
        UMConfigure.preInit(context, PushConstants.APP_KEY, PushConstants.CHANNEL)
    }

    /**
     * 初始化并注册推送，成功后保存设备标识
     */
    fun init(context: Context) {
        UMConfigure.init(context, PushConstants.APP_KEY, PushConstants.CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, PushConstants.MESSAGE_SECRET)
        PushAgent.getInstance(context).register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                PushConstants.DEVICE_TOKEN = deviceToken
            }

            override fun onFailure(errCode: String, errDesc: String) {
            }
        })
    }

    /**
     * Delegates to the SDK's own check of whether the calling process is the app's main process.
     */
    fun isMainProcess(context: Context): Boolean = UMUtils.isMainProgress(context)
}
