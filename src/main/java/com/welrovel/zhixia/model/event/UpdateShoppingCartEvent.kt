package com.welrovel.zhixia.model.event

//更新购物车首页数据
class UpdateShoppingCartEvent
