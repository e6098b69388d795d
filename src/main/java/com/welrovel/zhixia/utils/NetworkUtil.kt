/*
 * Reports whether the connectivity service has an active network that is connected; no active
 * network gives false.
 */
package com.welrovel.zhixia.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /**
     * @return true 当前有已连接的网络
     */
    @JvmStatic
    fun getNetworkState(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
