/*
 * Shows the signed-in user's balance and keeps it current. A pull-to-refresh runs getBalance, and
 * initData starts one automatically when the screen opens. getBalance sends the stored username,
 * token and uid, then reports through mineBalanceSuccess or error, and both of these end the
 * refresh spinner. Any UpdateMyCenterEvent posted on the Otto bus also re-runs getBalance. For
 * that reason the activity registers with the bus in initView and unregisters in onDestroy.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.MyBalanceBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity

class BalanceActivity : BaseActivity(R.layout.activity_balance) {
    override fun initView() {
        // This registration pairs with NXUnRegisterOtto in onDestroy; without it updateBalance
        // never receives events.
        NXRegisterOtto(this)
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener { this.finish() }
        findViewById<TextView>(R.id.mCommonTitle).text = "我的余额"

        findViewById<LinearLayout>(R.id.mRechargeLayout).setOnClickListener {
            startActivity(Intent(mContext, RechargeActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.mDetailedLayout).setOnClickListener {
            startActivity(Intent(mContext, BalanceDetailedActivity::class.java))
        }

        // Apart from bus events, this listener is the only way into getBalance, and initData's
        // autoRefresh also goes through it.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener { getBalance() }
    }

    override fun initData() {
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()
    }

    fun getBalance() {
        "interface.php/Home/Order/confirmorder".httpGet(PersonalInfoManger.mInstance.personalInfo.run {
            listOf(Pair("username", this.username),
                    Pair("token", this.token),
                    Pair("uid", this.id))
        }).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value
                    // The code is read first through the small CodeBean. runCatching turns
                    // unparseable JSON into null, which never equals Constants.SUCCESS, so a
                    // malformed body falls through to the error branch.
                    if (runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                        val data = GsonUtil.instance.fromJson(json, MyBalanceBean::class.java)
                        mineBalanceSuccess(data)
                    } else {
                        // A non-success reply shows the server's msg. If the body cannot be parsed
                        // as CodeAndMsgBean either, the fixed "数据异常" text is shown instead.
                        try {
                            error(GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java).msg)
                        } catch (e: Exception) {
                            error("数据异常")
                        }
                    }
                }
                is Result.Failure -> error(result.error.message ?: "网络连接错误")
            }
        }
    }

    private fun mineBalanceSuccess(balance: MyBalanceBean) {
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh()
        // When result or yue is missing, the label keeps its old text, yet the refresh above still
        // ends as successful.
        balance.result?.yue?.let {
            findViewById<TextView>(R.id.mBalancePrice).text = "$it"
        }
    }

    private fun error(msg: String) {
        // Passing false marks the refresh as failed, unlike the plain finishRefresh on success.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh(false)
        ToastUtils.show(msg)
    }

    /**
     * Any UpdateMyCenterEvent reloads the balance, whatever it carries; this goes straight to
     * getBalance rather than through autoRefresh.
     */
    @Subscribe
    fun updateBalance(event: UpdateMyCenterEvent) {
        getBalance()
    }

    override fun onDestroy() {
        super.onDestroy()
        NXUnRegisterOtto(this)
    }
}
