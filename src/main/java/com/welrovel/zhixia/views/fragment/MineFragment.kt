/*
 * Shows the signed-in user's personal center. On view setup it wires each row to its screen and
 * loads profile data from the server. The same load runs again on pull-to-refresh and whenever an
 * UpdateMyCenterEvent arrives on the Otto bus. getMyInfo sends the profile request and, for agent
 * accounts, also starts the balance and commission requests alongside it. Each response is parsed
 * first as a bare code, then as the full bean or as an error message. Results are written into
 * views found through view?, so a response that arrives after the view is gone updates nothing.
 */
package com.welrovel.zhixia.views.fragment

import android.content.Intent
import android.graphics.Paint
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.ActivityManager
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.MyBalanceBean
import com.welrovel.zhixia.model.bean.MyCommissionBean
import com.welrovel.zhixia.model.bean.PersonInfoBean
import com.welrovel.zhixia.model.bean.UserInfoBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.BalanceActivity
import com.welrovel.zhixia.views.activitys.CommissionActivity
import com.welrovel.zhixia.views.activitys.CouponListActivity
import com.welrovel.zhixia.views.activitys.H5Activity
import com.welrovel.zhixia.views.activitys.LoginActivity
import com.welrovel.zhixia.views.activitys.OrderListActivity
import com.welrovel.zhixia.views.activitys.PersonInfoActivity
import com.welrovel.zhixia.views.fragment.base.BaseFragment

class MineFragment : BaseFragment(R.layout.fragment_mine) {

    /**
     * Profile block from the last successful load. It is null until then, or when the response has
     * no such block, and while it is null a tap on the info area opens nothing.
     */
    var mInfoData: PersonInfoBean.Data.InfoData? = null
    override fun initView() {
        // Registered here and unregistered in onDestroyView, so updateUserInfo only receives
        // events while this view exists.
        NXRegisterOtto(this)
        view?.findViewById<TextView>(R.id.mCommonTitle)?.text = "个人中心"
        // The agent price area is only ever shown here, never hidden, so it reflects the agent
        // flag at the time the view is created.
        if (PersonalInfoManger.mInstance.isAgent()) {
            view?.findViewById<ConstraintLayout>(R.id.mAgentPriceLayout)?.show()
        }
        // Starts the load without waiting; results reach the views later through the response
        // callback.
        getMyInfo()
        val paint = view?.findViewById<TextView>(R.id.mMineEditInfo)?.paint
        // Draws the edit-profile label underlined; the assignment replaces the paint's existing
        // flags with this single flag.
        paint?.flags = Paint.UNDERLINE_TEXT_FLAG
        view?.findViewById<ConstraintLayout>(R.id.mMineInfoLayout)?.setOnClickListener {
            // Hands the loaded profile block to the edit screen as an Intent extra, and only once
            // a load has succeeded.
            mInfoData?.let {
                startActivity(
                    Intent(mContext, PersonInfoActivity::class.java)
                        .putExtra("mInfoData", it)
                )
            }
        }
        view?.findViewById<ConstraintLayout>(R.id.mBalanceLayout)?.setOnClickListener {
            startActivity(Intent(mContext, BalanceActivity::class.java))
        }
        view?.findViewById<ConstraintLayout>(R.id.mCommissionLayout)?.setOnClickListener {
            startActivity(Intent(mContext, CommissionActivity::class.java))
        }
        // The four order rows open the same list screen and differ only by the mType code they
        // pass: 0, 3, 2 and 1 in the order written here.
        view?.findViewById<LinearLayout>(R.id.mMineWaitPayLayout)?.setOnClickListener {
            startActivity(
                Intent(mContext, OrderListActivity::class.java)
                    .putExtra("mType", 0)
            )
        }
        view?.findViewById<LinearLayout>(R.id.mMinePayedLayout)?.setOnClickListener {
            startActivity(
                Intent(mContext, OrderListActivity::class.java)
                    .putExtra("mType", 3)
            )
        }
        view?.findViewById<LinearLayout>(R.id.mMineWaitReceive)?.setOnClickListener {
            startActivity(
                Intent(mContext, OrderListActivity::class.java)
                    .putExtra("mType", 2)
            )
        }
        view?.findViewById<LinearLayout>(R.id.mMineWaitSendLayout)?.setOnClickListener {
            startActivity(
                Intent(mContext, OrderListActivity::class.java)
                    .putExtra("mType", 1)
            )
        }
        view?.findViewById<LinearLayout>(R.id.mMineWaitCouponLayout)?.setOnClickListener {
            startActivity(Intent(mContext, CouponListActivity::class.java))
        }
        view?.findViewById<LinearLayout>(R.id.mMineIntegralLayout)?.setOnClickListener {

        }
        // Both agreement rows open the in-app web page, each with a fixed address and title.
        view?.findViewById<LinearLayout>(R.id.mUserAgreementLayout)?.setOnClickListener {
            startActivity(
                Intent(mContext, H5Activity::class.java)
                    .putExtra("mH5Url", "http://app.example/fuwuxieyi.html")
                    .putExtra("mH5Title", "用户协议")
            )
        }
        view?.findViewById<LinearLayout>(R.id.mPrivateAgreementLayout)?.setOnClickListener {
            startActivity(
                Intent(mContext, H5Activity::class.java)
                    .putExtra("mH5Url", "http://company.example/yinsixieyi.html")
                    .putExtra("mH5Title", "隐私政策")
            )
        }
        view?.findViewById<TextView>(R.id.mMineOutLoginBut)?.setOnClickListener {
            // Logging out drops the cached user entry and opens the login screen. It then calls
            // the activity manager to remove every activity except the login one.
            ACache.get(mContext).remove("user_info_product")
            startActivity(Intent(mContext, LoginActivity::class.java))
            ActivityManager.mInstance.removeAllExceptLoginActivity()

        }
        // Pull-to-refresh reruns the whole load; the spinner is stopped by myInfoSuccess or
        // myInfoFailed, whichever the response reaches.
        view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.setOnRefreshListener {
            getMyInfo()
        }
    }

    /**
     * Sends the stored username, id and token as query parameters and routes the reply to
     * myInfoSuccess or myInfoFailed. For agents it also starts the balance and commission requests
     * without waiting for the profile reply.
     */
    private fun getMyInfo() {
        val parameters = mutableListOf<Pair<String, Any?>>()
        val userInfo = PersonalInfoManger.mInstance.personalInfo
        parameters.add("username" to userInfo.username)
        parameters.add("id" to userInfo.id)
        parameters.add("token" to userInfo.token)
        "interface.php/home/Personal/index".httpGet(parameters)
            .responseString { _, _, result ->
                when(result) {
                    is Result.Success -> {
                        val json = result.value
                        // runCatching turns unparsable JSON into null, which fails the code check
                        // and falls into the error branch below.
                        val codeBean = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java) }.getOrNull()
                        if (codeBean?.code == Constants.SUCCESS) {
                            val personInfoBean = GsonUtil.instance
                                .fromJson(json, PersonInfoBean::class.java)
                            myInfoSuccess(personInfoBean)
                        } else {
                            //有描述错误信息
                            try {
                                val myCenterError = GsonUtil.instance
                                    .fromJson(json, CodeAndMsgBean::class.java)
                                myInfoFailed(myCenterError.msg)
                            } catch (e: Exception) {

                                myInfoFailed("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> myInfoFailed(result.error.message ?: "网络连接错误")
                }
            }
        // Runs only when the stored isAgent string equals "1". These two requests never touch the
        // refresh spinner.
        if (userInfo.isAgent == "1") {
            // 代理商需要获取余额和佣金
            getBalance(userInfo)
            getCommission(userInfo)
        }
    }

    /**
     * Stops the refresh spinner, then fills the order counts and profile fields. A null result
     * leaves all views and mInfoData as they were.
     */
    private fun myInfoSuccess(personInfoBean: PersonInfoBean) {
        view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
        personInfoBean.result?.let {
            view?.findViewById<TextView>(R.id.mMineWaitPay)?.text = it.daifukuan
            view?.findViewById<TextView>(R.id.mMinePayed)?.text = it.yiwancheng
            view?.findViewById<TextView>(R.id.mMineReceive)?.text = it.daishouhuo
            view?.findViewById<TextView>(R.id.mMineWaitSend)?.text = it.daifahuo
            view?.findViewById<TextView>(R.id.mMineCoupon)?.text = it.youhuiquan
            it.geren?.let { info ->
                view?.findViewById<ImageView>(R.id.mMinePortrait)?.let { portrait ->
                    Glide.with(mContext)
                        .load(System.getProperty("zhixia.avatar.mine", "http://app.company.example/") + info.img)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(portrait)
                }
                view?.findViewById<TextView>(R.id.mMineIntegral)?.text = info.jifen
                view?.findViewById<TextView>(R.id.mMineName)?.text = info.truename
                view?.findViewById<TextView>(R.id.mMineCompany)?.text = "公司：${info.repair_depot}"
                view?.findViewById<TextView>(R.id.mMineUserId)?.text = "ID账号：${info.username}"
            }
            // Assigned even when geren is null, which turns the info-area tap off again until a
            // later load brings a profile.
            mInfoData = it.geren
        }
    }

    /**
     * Ends the pull-to-refresh animation so a failed load does not leave it spinning.
     */
    private fun myInfoFailed(msg: String) {
        view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
    }

    /**
     * Requests the agent balance with username, token and uid. It uses the same code-then-bean
     * parsing as getMyInfo and sends every non-success path to error.
     */
    fun getBalance(userInfo: UserInfoBean) {
        val parameters = mutableListOf<Pair<String, Any?>>()
        parameters.add("username" to userInfo.username)
        parameters.add("token" to userInfo.token)
        parameters.add("uid" to userInfo.id)
        "interface.php/Home/Order/confirmorder".httpGet(parameters).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    error(result.error.message ?: "网络连接错误")
                }
                is Result.Success -> {
                    val json = result.value
                    val codeBean = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java) }.getOrNull()
                    if (codeBean?.code == Constants.SUCCESS) {
                        val balanceBean = GsonUtil.instance
                            .fromJson(json, MyBalanceBean::class.java)
                        mineBalanceSuccess(balanceBean)
                    } else {
                        //有描述错误信息
                        try {
                            val myCenterError = GsonUtil.instance
                                .fromJson(json, CodeAndMsgBean::class.java)
                            error(myCenterError.msg)
                        } catch (e: Exception) {
                            error( "数据异常")
                        }
                    }
                }
            }
        }
    }

    /**
     * Works the same way as getBalance, adds the dailidiqu parameter and fills the commission
     * figure on success.
     */
    fun getCommission(userInfo: UserInfoBean) {
        val parameters = mutableListOf<Pair<String, Any?>>()
        parameters.add("username" to userInfo.username)
        parameters.add("token" to userInfo.token)
        parameters.add("uid" to userInfo.id)
        parameters.add("dailidiqu" to userInfo.dailidiqu)
        "interface.php/Home/Order/shouru".httpGet(parameters).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    error(result.error.message ?: "网络连接错误")
                }
                is Result.Success -> {
                    val json = result.value
                    val codeBean = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java) }.getOrNull()
                    if (codeBean?.code == Constants.SUCCESS) {
                        val commissionBean = GsonUtil.instance
                            .fromJson(json, MyCommissionBean::class.java)
                        myCommissionSuccess(commissionBean)
                    } else {
                        //有描述错误信息
                        try {
                            val myCenterError = GsonUtil.instance
                                .fromJson(json, CodeAndMsgBean::class.java)
                            error(myCenterError.msg)
                        } catch (e: Exception) {
                            error( "数据异常")
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the balance text only when both result and yue are present; otherwise the previous
     * text stays.
     */
    private fun mineBalanceSuccess(balanceBean: MyBalanceBean) {
        balanceBean.result?.let {
            it.yue?.let { money ->
                view?.findViewById<TextView>(R.id.mBalancePrice)?.text = money
            }
        }
    }

    /**
     * The commission text is money converted with toString, so its format is whatever that type
     * prints.
     */
    private fun myCommissionSuccess(commissionBean: MyCommissionBean) {
        commissionBean.result?.let {
            view?.findViewById<TextView>(R.id.mCommissionPrice)?.text = it.money.toString()
        }
    }

    private fun error(msg: String) {}

    override fun initData() {

    }

    /**
     * 更新用户信息
     */
    @Subscribe
    fun updateUserInfo(event: UpdateMyCenterEvent) {
        // Otto delivers each posted UpdateMyCenterEvent to this public method, which reloads the
        // profile and, for agents, the balance and commission too.
        getMyInfo()
    }

    override fun onDestroyView() {
        // Unregisters after the base teardown, pairing with the registration in initView.
        super.onDestroyView()
        NXUnRegisterOtto(this)
    }
}
