package com.welrovel.zhixia.utils

/**
 * 注册订阅者
 */
fun Any.NXRegisterOtto() {
    // Registers on the shared data bus; pair with NXUnRegisterOtto on the same object.
    BusProvider.getDataBusInstance().register(this)
}

/**
 * 发送事件
 */
fun NXPostEvent(event: Any) {
    BusProvider.getDataBusInstance().post(event)
}

/**
 * Posts the receiver itself as the event, same as NXPostEvent(this).
 */
fun Any.postEvent() {
    BusProvider.getDataBusInstance().post(this)
}

/**
 * 取消注册订阅者
 */
fun Any.NXUnRegisterOtto() {
    BusProvider.getDataBusInstance().unregister(this)
}
