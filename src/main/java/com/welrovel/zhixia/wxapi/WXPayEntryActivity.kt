/*
 * Activity that receives payment results from the WeChat SDK. Each incoming intent, from onCreate
 * or onNewIntent, is passed to the lazily created API, which calls back onResp. Pay results are
 * posted as events and the activity then closes.
 */
package com.welrovel.zhixia.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.utils.postEvent

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val api by lazy {
        WXAPIFactory.createWXAPI(this, Constants.WxPay_appId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_w_x_pay_entry)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this one, not the intent
        // that first started the activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp) {

        // Every response is cast to PayResp, so any other response type throws ClassCastException
        // here.
        resp as PayResp

        // 仅处理微信支付结果回调
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            postEvent(resp)
            postEvent(UpdateMyCenterEvent())
            finish()
        }
    }
}
