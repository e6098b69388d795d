/*
 * Shows the signed-in user's commission totals and opens the withdrawal, detail, order and stock
 * screens. Each pull-to-refresh, including the automatic one started in initData, and each
 * UpdateMyCenterEvent received through Otto, calls getCommission. getCommission sends the stored
 * user fields as GET parameters and passes the response to either myCommissionSuccess or error.
 * The last successful result is kept so the withdrawal screen can be opened with it, and the Otto
 * registration made in initView is undone in onDestroy.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.MyCommissionBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_commission.*

class CommissionActivity : BaseActivity(R.layout.activity_commission) {

    // Stays null until the first successful load, so until then a tap on the withdrawal row does
    // nothing.
    private var mCommissionData: MyCommissionBean.Data? = null

    override fun initView() {
        // Must be registered before updateBalance can receive events, and must be paired with the
        // unregistration in onDestroy.
        NXRegisterOtto(this)

        mCommonBack.show()
        mCommonTitle.text = "销售收入"
        mCommonBack.setOnClickListener { finish() }

        // 提现
        mWithdrawalLayout.setOnClickListener {
            // This check is what makes the !! below hold.
            if (mCommissionData != null) {
                startActivity(
                    Intent(mContext, WithdrawalActivity::class.java)
                        .putExtra("mCommissionData", mCommissionData!!)
                )
            }
        }

        // 收入明细
        mCommissionDetailedLayout.setOnClickListener {
            startActivity(
                Intent(mContext, CommissionDetailedActivity::class.java)
            )
        }

        // 订单明细
        mOrderDetailedLayout.setOnClickListener {
            startActivity(
                Intent(mContext, OrderDetailedActivity::class.java)
            )
        }

        // 提现明细
        mWithdrawalDetailedLayout.setOnClickListener {
            startActivity(
                Intent(mContext, WithdrawalDetailedActivity::class.java)
            )
        }

        // 我的股票
        mMyStockLayout.setOnClickListener {
            startActivity(
                Intent(mContext, MyStockListActivity::class.java)
            )
        }

        // Runs both when the user pulls down and when autoRefresh is called in initData.
        mSmartRefreshLayout.setOnRefreshListener {
            getCommission()
        }
    }

    override fun initData() {
        // Calls the refresh listener, which makes the first request.
        mSmartRefreshLayout.autoRefresh()
    }

    private fun getCommission() {
        val paramsList: MutableList<Pair<String, Any?>> = mutableListOf()
        val info = PersonalInfoManger.mInstance.personalInfo
        paramsList.add(Pair("username", info.username))
        paramsList.add(Pair("token", info.token))
        paramsList.add(Pair("uid", info.id))
        paramsList.add(Pair("dailidiqu", info.dailidiqu))
        "interface.php/Home/Order/shouru".httpGet(paramsList).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val resultData = result.value
                    // Only the code is read first, and a body that fails to parse becomes null, so
                    // it goes to the error branch instead of throwing.
                    val codeBean = runCatching { GsonUtil.instance.fromJson(resultData, CodeBean::class.java) }.getOrNull()
                    if (codeBean?.code == Constants.SUCCESS) {
                        // The full MyCommissionBean is parsed only once the code equals
                        // Constants.SUCCESS.
                        val commission = GsonUtil.instance.fromJson(resultData, MyCommissionBean::class.java)
                        myCommissionSuccess(commission)
                    } else {
                        // If the body can't be parsed even as CodeAndMsgBean, a generic message is
                        // shown instead.
                        try {
                            val error = GsonUtil.instance.fromJson(resultData, CodeAndMsgBean::class.java)
                            error(error.msg)
                        } catch (e: Exception) {
                            error("数据异常")
                        }
                    }
                }
                is Result.Failure -> {
                    // On a transport or HTTP failure the exception message is shown, or a fixed
                    // fallback when the message is null.
                    error(result.error.message ?: "网络连接错误")
                }
            }

        }
    }

    private fun myCommissionSuccess(commission: MyCommissionBean) {
        // The refresh is ended before the null check, so a success with no result still stops the
        // spinner but leaves the old figures on screen.
        mSmartRefreshLayout.finishRefresh()
        if (commission.result != null) {
            // A negative withdrawable amount is raised to zero, so -3.5 becomes 0.0 both in the
            // label and in the data passed to the withdrawal screen.
            if (commission.result!!.tixian < 0) {
                commission.result!!.tixian = 0.0
            }
            mCommissionData = commission.result!!
            mCommissionPrice.text = commission.result!!.money.toString()
            mCanWithdrawalPrice.text = commission.result!!.tixian.toString()
        }
    }

    private fun error(msg: String) {
        // Passing false ends the refresh as failed.
        mSmartRefreshLayout.finishRefresh(false)
        ToastUtils.show(msg)
    }

    @Subscribe
    fun updateBalance(event: UpdateMyCenterEvent) {
        getCommission()
    }

    override fun onDestroy() {
        super.onDestroy()
        NXUnRegisterOtto(this)
    }
}
