/*
 * Lets the user withdraw commission to their bound bank card: the screen starts from commission
 * data passed in the intent, shows the withdrawable amount and clamps typed amounts to it.
 * Pressing confirm first re-fetches the commission from the server, and only then validates the
 * input against the fresh amount and posts the withdrawal. A progress indicator is shown when
 * confirm starts, and the early returns in withdrawal, withdrawalSuccess and error each hide it. A
 * successful withdrawal notifies the personal-centre screen and closes this activity.
 */
package com.welrovel.zhixia.views.activitys

import android.text.Editable
import android.widget.ImageView
import android.widget.TextView
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.MoneyEditText
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.MyCommissionBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity

class WithdrawalActivity : BaseActivity(R.layout.activity_withdrawal) {

    /**
     * Holds the withdrawable amount in tixian, which the input clamp and the withdraw-all button
     * read; initView fills it from the intent and myCommissionSuccess replaces it with the
     * server's latest data.
     */
    lateinit var mCommissionData: MyCommissionBean.Data

    override fun initView() {
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<TextView>(R.id.mCommonTitle).text = "提现"
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener {
            finish()
        }

        // 获取佣金信息
        mCommissionData = intent.getSerializableExtra("mCommissionData") as MyCommissionBean.Data

        findViewById<MoneyEditText>(R.id.mWithdrawalPrice).hint = "可提现${mCommissionData.tixian}"
        findViewById<TextView>(R.id.mWithdrawalMode).text = String.format("银行卡：%s", PersonalInfoManger.mInstance.personalInfo.bankCardNmb)
        // Fills the input with the whole withdrawable amount as Kotlin prints a Double, e.g. 50.0
        // becomes "50.0".
        findViewById<TextView>(R.id.mWithdrawalAll).setOnClickListener {
            // 全部提款
            findViewById<MoneyEditText>(R.id.mWithdrawalPrice).setText(mCommissionData.tixian.toString())
        }

        findViewById<TextView>(R.id.mWithdrawalBut).setOnClickListener {
            // 确认提款
            getCommission()
        }

        findViewById<MoneyEditText>(R.id.mWithdrawalPrice).setTextChangedCallback(object : MoneyEditText.TextChangedCallback{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (findViewById<MoneyEditText>(R.id.mWithdrawalPrice).text.isEmpty()) {
                    return
                }
                val inputMoney = findViewById<MoneyEditText>(R.id.mWithdrawalPrice).text.toString().toDouble()
                // Typing 80 when tixian is 50.0 rewrites the field to "50.0"; that rewrite fires
                // this callback again, but 50.0 is not greater than 50.0, so it stops there.
                if (inputMoney > mCommissionData.tixian) {
                    findViewById<MoneyEditText>(R.id.mWithdrawalPrice).setText(mCommissionData.tixian.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * 获取佣金信息
     */
    private fun getCommission() {
        // Progress stays visible through both requests and is hidden by withdrawalSuccess, error
        // or the validation returns in withdrawal.
        showProgress()
        val params = ArrayList<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.personalInfo.apply {
            params.add("username" to username)
            params.add("token" to token)
            params.add("uid" to id)
            params.add("dailidiqu" to dailidiqu)
        }

        "interface.php/Home/Order/shouru".httpGet(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val jsonString = result.value
                    // 获取状态码
                    val bean = runCatching { GsonUtil.instance.fromJson(jsonString, CodeBean::class.java) }.getOrNull()
                    if (bean?.code == Constants.SUCCESS) {
                        // 数据获取成功
                        myCommissionSuccess(GsonUtil.instance.fromJson(jsonString, MyCommissionBean::class.java))
                    } else {
                        // The error body is parsed again for its msg; if that parse throws, the
                        // generic data-error text is shown instead.
                        try {
                            val errorBean = GsonUtil.instance.fromJson(jsonString, CodeAndMsgBean::class.java)
                            error(errorBean.msg)
                        } catch (e: Exception) {
                            error("数据异常")
                        }
                    }
                }
                is Result.Failure -> {
                    // A failed request shows the exception message, or the network-error text when
                    // that message is null.
                    error(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    /**
     * 获取佣金信息成功
     */
    private fun myCommissionSuccess(bean: MyCommissionBean) {
        // A missing result returns here without calling withdrawal.
        val data = bean.result ?: return
        // 可提现价格不能为负数
        if (data.tixian < 0) {
            data.tixian = 0.0
        }
        // Storing the refreshed data makes the input clamp and the withdraw-all button use the
        // server's latest amount.
        mCommissionData = data
        findViewById<MoneyEditText>(R.id.mWithdrawalPrice).hint = "可提现${data.tixian}"
        withdrawal(data.tixian)
    }

    /**
     * 确认提款
     */
    private fun withdrawal(canWithdrawalPrice: Double) {
        var inputPrice = 0.00
        try {
            // Text that cannot be parsed leaves inputPrice at 0.0, so it is rejected by the next
            // check.
            inputPrice = findViewById<MoneyEditText>(R.id.mWithdrawalPrice).text.toString().toDouble()
        } catch (e: Exception) {
        }
        if (inputPrice <= 0) {
            hideProgress()
            ToastUtils.show("请输入有效金额")
            return
        }
        
        // With 100.0 withdrawable, an input of 120 stops here with the over-limit toast and sends
        // no request.
        if (inputPrice > canWithdrawalPrice) {
            hideProgress()
            ToastUtils.show("超过可提现金额")
            return
        }

        // 确定输入了有效金额
        val params = ArrayList<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.personalInfo.apply { 
            params.add("uid" to id)
            params.add("username" to username)
            params.add("token" to token)
            params.add("banknumber" to bankCardNmb)
        }
        // The amount is added after the user fields and is the parsed Double, not the raw text.
        params.add("money" to inputPrice)

        "interface.php/Home/Order/withdrawal".httpPost(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val jsonString = result.value
                    // 获取状态码
                    val bean = runCatching { GsonUtil.instance.fromJson(jsonString, CodeBean::class.java) }.getOrNull()
                    if (bean?.code == Constants.SUCCESS) {
                        // 数据获取成功
                        withdrawalSuccess(GsonUtil.instance.fromJson(jsonString, CodeAndMsgBean::class.java))
                    } else {
                        try {
                            val errorBean = GsonUtil.instance.fromJson(jsonString, CodeAndMsgBean::class.java)
                            error(errorBean.msg)
                        } catch (e: Exception) {
                            error("数据异常")
                        }
                    }
                }
                is Result.Failure -> {
                    error(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    private fun withdrawalSuccess(bean: CodeAndMsgBean) {
        hideProgress()
        // 通知个人中心界面更新
        postEvent(UpdateMyCenterEvent())
        ToastUtils.show(bean.msg)
        finish()
    }

    /**
     * Shared failure path for both requests and both parse branches; it hides the progress
     * indicator and leaves the screen open so the user can retry.
     */
    private fun error(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }

}
