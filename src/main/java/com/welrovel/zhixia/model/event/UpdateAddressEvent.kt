/*
 * Empty event class; it carries no data.
 */
package com.welrovel.zhixia.model.event

class UpdateAddressEvent //更新地址信息
