/*
 * Empty event class; it carries no data.
 */
package com.welrovel.zhixia.model.event

class UpdateOrderListEvent //更新订单列表
