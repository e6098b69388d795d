/*
 * Thin wrappers over the bus returned by BusProvider.getDataBusInstance for registering, posting
 * to and unregistering subscribers. Each is offered both as an extension and as a plain function
 * renamed for Java callers.
 */
package com.welrovel.zhixia.utils

/**
 * 注册订阅者
 */
fun Any.NXRegisterOtto() {
    BusProvider.getDataBusInstance().register(this)
}

/**
 * JvmName keeps this from clashing with the extension above, which compiles to the same static
 * signature.
 */
@JvmName("registerOtto")
fun NXRegisterOtto(subscriber: Any) = subscriber.NXRegisterOtto()

/**
 * 发送事件
 */
fun NXPostEvent(event: Any) {
    BusProvider.getDataBusInstance().post(event)
}

fun Any.postEvent() {
    BusProvider.getDataBusInstance().post(this)
}

@JvmName("postEventOf")
fun postEvent(event: Any) = event.postEvent()

/**
 * 取消注册订阅者
 */
fun Any.NXUnRegisterOtto() {
    BusProvider.getDataBusInstance().unregister(this)
}

@JvmName("unRegisterOtto")
fun NXUnRegisterOtto(subscriber: Any) = subscriber.NXUnRegisterOtto()
