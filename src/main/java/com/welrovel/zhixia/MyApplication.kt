/*
 * Stores the running Application in a static field, then on create touches RestSource, sets up
 * toasts and pre-initialises push. Full push setup follows only when a privacy-policy value is
 * cached, and then only in the main process on a background thread.
 */
package com.welrovel.zhixia

import android.app.Application
import android.content.Context
import com.hjq.toast.ToastUtils
import com.hjq.toast.style.ToastBlackStyle
import com.welrovel.zhixia.common.CacheCode
import com.welrovel.zhixia.common.PushHelper
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.ACache

class MyApplication : Application() {

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var APPLICATION: Application
    }

    override fun onCreate() {
        super.onCreate()
        APPLICATION = this
        // 初始化网络请求的基础地址，登录页的首个请求也要用到
        RestSource
        // 初始化 Toast 框架
        ToastUtils.init(APPLICATION, ToastBlackStyle(APPLICATION))
        // 预初始化推送SDK
        PushHelper.preInit(APPLICATION)
        // 根据隐私协议状态决定是否初始化推送SDK
        initPushSDK()
    }

    
    /**
     * 根据隐私协议状态初始化推送SDK
     */
    private fun initPushSDK() {
        val settings = ACache.getFile(APPLICATION).getAsString(CacheCode.PRIVACY_POLICY)
        // A null or empty cached value counts as not agreed, so push stays uninitialised.
        if (!settings.isNullOrEmpty()) {
            // 已同意隐私协议，在新线程中初始化推送SDK（仅主进程）
            if (PushHelper.isMainProcess(this)) {
                // A separate thread keeps this setup from blocking onCreate.
                Thread {
                    PushHelper.init(applicationContext)
                }.start()
            }
        }
    }
}
