/*
 * Connects the app to the WeChat Open SDK. payWX builds a PayReq from a server-provided
 * WxResultBean and sends it, DealWXResult turns the returned PayResp into a callback plus a toast,
 * and wxService opens a customer-service chat when the installed WeChat supports it. payWX stores
 * the app id in Constants.WxPay_appId and registers the app before sending. The extData set on the
 * request is what DealWXResult later hands back, so callers can tell order types apart.
 */
package com.welrovel.zhixia.utils

import android.app.Activity
import android.widget.Toast

import com.hjq.toast.ToastUtils
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.model.bean.WxResultBean

object NXPayExt {
    // 判断微信是否支持支付
    private fun isWxAppInstalledAndSupported(msgApi: IWXAPI): Boolean {
        return if (msgApi.isWXAppInstalled && msgApi.isWXAppInstalled) {
            true
        } else false
    }

    /**
     * 微信客服
     */
    fun wxService(context: Activity) {
        var iwxapi: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")
        // This is the API level of the installed WeChat; when it is below the SDK minimum for
        // customer-service chat, nothing is sent and no message is shown.
        val supportWXAPI: Int = iwxapi.wxAppSupportAPI
        // 微信版本需支持客服会话
        if (supportWXAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            val req: WXOpenCustomerServiceChat.Req = WXOpenCustomerServiceChat.Req()
            req.corpId = "YOUR_WX_CORP_ID"
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
            iwxapi.sendReq(req)
        }
    }

    /**
     * 微信支付
     * @param context 上下文
     * @param bean 付款实体bean数据
     * @param extData 当前订单类型
     */
    fun payWX(context: Activity, bean: WxResultBean, extData: String = "OrderPay") {
        var iwxapi: IWXAPI = WXAPIFactory.createWXAPI(context, bean.appid)
        // The app id is saved globally before the install check, so it is set even when payment
        // never starts.
        Constants.WxPay_appId = bean.appid
        iwxapi.registerApp(bean.appid)
        if (!isWxAppInstalledAndSupported(iwxapi)) {
            Toast.makeText(
                context,
                "检测到您未安装微信或您的微信版本过低，请检查！",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val req = PayReq()
        // The request takes sub_appid and sub_mchid from the bean, while the API object was
        // created and registered with appid.
        req.appId = bean.sub_appid //微信自己的appid
        req.partnerId = bean.sub_mchid //商户id号
        req.prepayId = bean.prepayid //预支付交易会话id
        req.nonceStr = bean.noncestr
        req.timeStamp = bean.timestamp //时间戳
        req.packageValue = bean.packageX //扩展字段
        req.sign = bean.sign //签名
        // Returned in PayResp.extData, which DealWXResult passes to the callback; it defaults to
        // "OrderPay".
        req.extData = extData
        // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp
        iwxapi.sendReq(req)
    }

    /**
     * 微信支付回调
     *  @param resp 微信传进来需要解析的实体
     *  @param wxResult 实现成功和失败回调
     */
    fun DealWXResult(resp: BaseResp, wxResult: (result: String, errCode: Int) -> Unit) {
        // The cast is unchecked, so a response that is not a PayResp throws ClassCastException.
        val resultBean = resp as PayResp
        // The callback runs before the toast for every code, so the caller receives the raw
        // errCode, e.g. ERR_USER_CANCEL, whichever message is then shown.
        wxResult(resultBean.extData, resultBean.errCode)
        when (resultBean.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                //支付成功
                ToastUtils.show("微信支付成功!")
            }

            BaseResp.ErrCode.ERR_COMM -> {
                ToastUtils.show("订单信息不正确!")
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                ToastUtils.show("用户中途取消!")
            }

            else -> {
                // Any other code is shown as a generic failure.
                ToastUtils.show("微信支付失败!")
            }
        }
    }

}
