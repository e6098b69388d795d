/*
 * Runs the wallet recharge screen, which turns a typed amount into a WeChat payment. The amount
 * field is capped at 10000 while the user types. The button posts an order number built from the
 * current time, the user id and the amount to the recharge endpoint. A success code hands the
 * returned info to NXPayExt.payWX. The payment result arrives later as a BaseResp on the Otto bus,
 * which this activity joins in initView and leaves in onDestroy; ERR_OK closes the screen.
 */
package com.welrovel.zhixia.views.activitys

import android.annotation.SuppressLint
import android.text.Editable
import android.util.Log
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.MoneyEditText
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.RechargeDoneBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXPayExt
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_recharge.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

class RechargeActivity :
    BaseActivity(R.layout.activity_recharge) {

    override fun initView() {
        // Registration here is what lets wxSuccessResult receive the payment callback; it must
        // stay paired with the unregister in onDestroy.
        NXRegisterOtto(this)
        mCommonBack.show()
        mCommonBack.setOnClickListener { finish() }
        mCommonTitle.text = "充值"

        mRechargeBut.setOnClickListener {
            wxRecharge()
        }

        mRechargePrice.setTextChangedCallback(object : MoneyEditText.TextChangedCallback {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (mRechargePrice.text.isEmpty()) {
                    return
                }
                // Any value above 10000 is replaced on the fly, so typing 12000 becomes 10000. The
                // replacement text fires this callback again but no longer exceeds the cap, so the
                // loop stops.
                if (mRechargePrice.text.toString().toDouble() > 10000) {
                    mRechargePrice.setText("10000")
                }
                Log.d("张三", "金额->$s")
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * Produces a 14-digit timestamp down to the second, which is sent as the order number.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmmss")

    private fun wxRecharge() {
        // Text that does not parse becomes 0.0, so it is rejected by the check below along with
        // zero and negative amounts.
        val price = try {
            mRechargePrice.text.toString().toDouble()
        } catch (e: Exception) {
            0.0
        }
        if (price <= 0) {
            ToastUtils.show("请输入有效金额")
            return
        }
        // From here every outcome must hide the progress, either through rechargeSuccess or
        // through error.
        showProgress()
        "interface.php/Home/pay/wx_chongzhi".httpPost(
            listOf(
                "odd_numbers" to dateFormat.format(Calendar.getInstance().time),
                "uid" to PersonalInfoManger.mInstance.getPersonalInfo().id,
                "money" to price
            )
        )
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value
                        // First reads only the code field; runCatching turns malformed JSON into
                        // null, which falls into the error branch.
                        if (runCatching {
                                GsonUtil.instance.fromJson(
                                    json,
                                    CodeBean::class.java
                                ).code
                            }.getOrNull() == Constants.SUCCESS
                        ) {
                            //获取支付参数
                            val rechargeDoneBean =
                                GsonUtil.instance
                                    .fromJson(json, RechargeDoneBean::class.java)
                            rechargeSuccess(rechargeDoneBean)
                        } else {
                            // Non-success replies show the server's msg field, falling back to a
                            // generic message if even that parse fails.
                            try {
                                val codeBean =
                                    GsonUtil.instance
                                        .fromJson(json, CodeAndMsgBean::class.java)
                                error(codeBean.msg)
                            } catch (e: Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> {
                        val ex = result.error
                        error(ex.message ?: "网络连接错误")
                    }
                }
            }
    }

    private fun rechargeSuccess(rechargeDoneBean: RechargeDoneBean) {
        // A reply without info shows a toast instead of paying; the progress is hidden on both
        // paths.
        rechargeDoneBean.info?.let {
            NXPayExt.payWX(this, it)
        } ?: ToastUtils.show("支付失败")
        hideProgress()
    }

    /**
     * Receives every BaseResp posted on the bus. Only ERR_OK finishes the screen; cancel or
     * failure codes leave it open so the user can try again.
     */
    @Subscribe
    fun wxSuccessResult(resp: BaseResp) {
        NXPayExt.DealWXResult(resp) { _, err ->
            when (err) {
                BaseResp.ErrCode.ERR_OK -> {
                    //充值成功
                    finish()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Hides the progress before showing the message, so the screen is usable again after a failed
     * request.
     */
    private fun error(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        NXUnRegisterOtto(this)
    }
}
