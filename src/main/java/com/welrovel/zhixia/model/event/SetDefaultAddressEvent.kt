package com.welrovel.zhixia.model.event

//设置默认地址
class SetDefaultAddressEvent
