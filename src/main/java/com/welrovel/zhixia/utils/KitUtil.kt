/*
 * Supplies one main-looper Handler, created lazily on first use and shared by the delayed and
 * cross-thread paths of NXMainUI.
 */
package com.welrovel.zhixia.utils

import android.os.Handler
import android.os.Looper

internal object KitUtil {
    val handler by lazy { Handler(Looper.getMainLooper()) }
}
