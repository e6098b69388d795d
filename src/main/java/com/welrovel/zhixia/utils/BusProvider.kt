package com.welrovel.zhixia.utils

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus

object BusProvider {

    private val mDataBus: Bus = MainThreadBus()

    @JvmStatic
    fun getDataBusInstance(): Bus = mDataBus

    /**
     * Otto's Bus only accepts calls on the main thread; a post from any other thread (location,
     * push callbacks) is handed to the main looper, so subscribers always run there.
     */
    private class MainThreadBus : Bus() {
        override fun post(event: Any) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event)
            } else {
                Handler(Looper.getMainLooper()).post { super.post(event) }
            }
        }
    }
}
