package com.welrovel.zhixia.model.event

//更新会员信息
class UpdateMyCenterEvent
