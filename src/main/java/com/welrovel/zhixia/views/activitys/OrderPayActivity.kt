/*
 * Shows an order confirmation screen for the goods passed in the intent, lets the user pick an
 * address, coupon and pay mode, then creates the order and pays with balance, WeChat or both.
 * initView wires the click handlers and requests the address list. initData builds one row per
 * good, sums count and price, and for agents loads the balance. The pay button either refreshes
 * the balance and lets mineBalanceSuccess call createOrder, or calls createOrder directly.
 * createOrderSuccess starts a WeChat payment only when mWxMoney is positive, and the result comes
 * back through the Otto subscriber wxSuccessResult.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.ActivityManager
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.dialog.BottomSelectPayTypeDialog
import com.welrovel.zhixia.customViews.dialog.CommonDialog
import com.welrovel.zhixia.customViews.dialog.ReminderDialog
import com.welrovel.zhixia.model.bean.AddressListBean
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.CreateOrderBean
import com.welrovel.zhixia.model.bean.DetailBean
import com.welrovel.zhixia.model.bean.MyBalanceBean
import com.welrovel.zhixia.model.bean.OrderCouponListBean
import com.welrovel.zhixia.model.bean.OrderDoneBean
import com.welrovel.zhixia.model.event.SetDefaultAddressEvent
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXPayExt
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.NetworkUtil
import com.welrovel.zhixia.utils.SoftHideKeyBoardUtil
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.hide
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.OrderPayCouponBottomAdapter
import com.welrovel.zhixia.views.presenters.OrderPayPresenter

import java.util.ArrayList

class OrderPayActivity : BaseActivity(R.layout.activity_order_pay) {
    /**
     * Set in initData from the intent extra, so it must not be read before initData runs.
     */
    private lateinit var mGoodsList:ArrayList<DetailBean.Data.Goods>
    /**
     * One sizeMap per good, in the same order as mGoodsPayList; both lists are sent together to
     * createOrder.
     */
    private val mSizeList = arrayListOf<Map<String,String>>()
    /**
     * One map per good with keys num, gid, price, goods_img and goods_name, filled by
     * setGoodsPayList.
     */
    private val mGoodsPayList = arrayListOf<Map<String,String>>()
    private var mTotalCount = 0
    var mCouponJian = 0.0
    var mCouponId = ""
    /**
     * Sum of price times buyCount over all goods; the coupon is never subtracted here, so every
     * payable amount is computed as mTotalPrice - mCouponJian.
     */
    var mTotalPrice = 0.0
    private var mHaveAddress = false
    private lateinit var mPresenter: OrderPayPresenter
    /**
     * Built on the first non-empty coupon list and reused afterwards, so the coupon list is
     * fetched only until one dialog exists.
     */
    private var mCouponDialog : CommonDialog? = null
    /**
     * The WeChat share of the payable amount; written in createOrder and read in
     * createOrderSuccess to decide whether a WeChat payment follows.
     */
    private var mWxMoney = 0.0

    override fun initView() {
        NXRegisterOtto(this)
        SoftHideKeyBoardUtil(this)
        // initData calls mPresenter too, so initView has to run before initData.
        mPresenter = OrderPayPresenter()
        findViewById<TextView>(R.id.mCommonTitle).text = "确认订单"
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener {
            finish()
        }
        // 检查是否为代理
        if (PersonalInfoManger.mInstance.isAgent) {
            findViewById<ImageView>(R.id.mPayModeMoreIcon).show()
            mPayModeDialog.setOnSelectPayTypeListener(object : BottomSelectPayTypeDialog.OnSelectPayTypeListener{
                override fun onSelectPayType(payType: String) {
                    // The chosen type is what the pay button and createOrder read to split the
                    // amount.
                    mPayMode = payType
                    when(payType) {
                        "type_wx_pay" -> {
                            findViewById<ImageView>(R.id.mPayModeIcon).setImageResource(R.drawable.wx_icon)
                            findViewById<TextView>(R.id.mPayModeTv).text = "微信支付"
                            findViewById<TextView>(R.id.mTvPayDetail).gone()
                        }
                        "type_balance_pay" -> {
                            findViewById<ImageView>(R.id.mPayModeIcon).setImageResource(R.drawable.balance_icon)
                            findViewById<TextView>(R.id.mPayModeTv).text = "余额支付"
                            findViewById<TextView>(R.id.mTvPayDetail).show()
                        }
                    }
                }
            })

            //支付方式
            findViewById<ConstraintLayout>(R.id.mPayModeLayout).setOnClickListener {
                // With a balance already loaded the dialog opens at once; otherwise the balance is
                // fetched with isManuallyGetBalance set, and mineBalanceSuccess opens the dialog.
                mMyBalanceBean?.also {
                    mPayModeDialog.show()
                } ?: kotlin.run {
                    showProgress()
                    isManuallyGetBalance = true
                    mPresenter.getBalance(::mineBalanceSuccess,::error)
                }
            }
        } else {
            findViewById<ImageView>(R.id.mPayModeMoreIcon).gone()
        }


        findViewById<ConstraintLayout>(R.id.mCouponsLayout).setOnClickListener {
            showCouponsList()
        }
        findViewById<TextView>(R.id.mPayBut).setOnClickListener {
            // Returns with no further action when getNetworkState reports false.
            if (!NetworkUtil.getNetworkState(mContext)) return@setOnClickListener
            // mHaveAddress is set in setAddress: true while the location has a non-empty address.
            if (!mHaveAddress) {
                ToastUtils.show("请选择地址")
                return@setOnClickListener
            }
            // 获取注册地址
            val region : String = PersonalInfoManger.mInstance.personalInfo.region
            // The displayed address is province, city, county and street joined, as set in
            // setAddress.
            val address = findViewById<TextView>(R.id.mAddress).text

            // A plain substring test: the registered region must appear somewhere in the joined
            // address text, or the reminder dialog blocks the order.
            if (!address.contains(region)) {
                mReminderDialog.show("您的注册地址${region}，与邮寄地址不一致，请重新选择")
                return@setOnClickListener
            }
            // In balance mode the balance is fetched again first; mIsBalancePay makes
            // mineBalanceSuccess call createOrder with that fresh value.
            if (mPayMode == "type_balance_pay") {
                mIsBalancePay = true
                mPresenter.getBalance(::mineBalanceSuccess, ::error)
            } else {
                createOrder()
            }
        }
        findViewById<ConstraintLayout>(R.id.mAddressLayout).setOnClickListener {
            startActivity(Intent(mContext,AddressListActivity::class.java))
        }



        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        // The address list is requested with the user's username and token; only the first entry
        // is used.
        val params = listOf("username" to personalInfo.username, "token" to personalInfo.token)
        "interface.php/home/address/index".httpGet(params)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        error(result.error.message ?: "网络连接错误")
                    }
                    is Result.Success -> {
                        val resultData = result.value
                        // A body that cannot be parsed gives a null code and falls into the else
                        // branch, where a second parse failure ends in the generic data error
                        // message.
                        val code = runCatching { GsonUtil.instance.fromJson(resultData, CodeBean::class.java).code }.getOrNull()
                        if (code == Constants.SUCCESS) {
                            // 请求成功
                            val addressListBean =
                                GsonUtil.instance.fromJson(resultData, AddressListBean::class.java)
                            resAddressSuccess(addressListBean)
                        } else {
                            try {
                                val msg = GsonUtil.instance.fromJson(
                                    resultData,
                                    CodeAndMsgBean::class.java
                                ).msg
                                error(msg)
                            } catch (e: Exception) {
                                error("数据异常")
                            }
                        }
                    }
                }
            }
    }

    override fun initData() {
        // Unchecked cast; a missing extra or one of another type throws here.
        mGoodsList = intent.getSerializableExtra("mGoodsList") as ArrayList<DetailBean.Data.Goods>
        val inflater = LayoutInflater.from(mContext)
        mGoodsList.forEach {
            val itemView = inflater.inflate(R.layout.item_parts_order_pay_layout,null)
            Glide.with(mContext).load(it.goods_img1).into(itemView.findViewById<ImageView>(R.id.mItemPartsImage))
            itemView.findViewById<TextView>(R.id.mItemPartsName).text = it.goods_name
            // Throws when goods_img1 is null, which aborts the rest of initData.
            setGoodsPayList(it)
            mSizeList.add(it.sizeMap)
            // Size values are appended in map order with no separator between them.
            it.sizeMap.values.forEach { itt ->
                itemView.findViewById<TextView>(R.id.mItemPartsSize).append(itt)
            }
            mTotalCount += it.buyCount
            // goods_price must parse as a double; for example "12.5" with buyCount 2 adds 25.0 to
            // mTotalPrice.
            val price = it.goods_price.toDouble() * it.buyCount
            mTotalPrice += price
            itemView.findViewById<TextView>(R.id.mItemPartsCount).text = String.format("共%s件", it.buyCount)
            itemView.findViewById<TextView>(R.id.mItemPartsPrice).text = "" + price
            findViewById<LinearLayout>(R.id.mPartsLayout).addView(itemView)
        }
        findViewById<TextView>(R.id.mPartsCount).text = mTotalCount.toString()
        findViewById<TextView>(R.id.mPartsTotalPrice).text = mTotalPrice.toString()
        // Agents load the balance up front so totalPrice can fill the pay detail; both flags are
        // false here, so no order or dialog follows.
        if (PersonalInfoManger.mInstance.isAgent) {
            mPresenter.getBalance(::mineBalanceSuccess,::error)
        }
    }

    private fun resAddressSuccess(bean : AddressListBean) {
        // A null or empty list leaves the stored location and the address views unchanged.
        if (!bean.msg.isNullOrEmpty()) {
            PersonalInfoManger.mInstance.location = bean.msg!![0]
            setAddress()
        }
    }

    private fun setAddress() {
        val location = PersonalInfoManger.mInstance.location
        // mHaveAddress follows this check, and the pay button refuses to proceed while it is
        // false.
        if (location.address.isNotEmpty()) {
            findViewById<TextView>(R.id.mSelectAddress).gone()
            findViewById<TextView>(R.id.mName).show()
            findViewById<TextView>(R.id.mPhone).show()
            findViewById<TextView>(R.id.mAddress).show()
            mHaveAddress = true
            findViewById<TextView>(R.id.mName).text = location.nickName
            findViewById<TextView>(R.id.mPhone).text = location.phone
            // The parts are joined without separators; this text feeds both the region check and
            // the address sent with the order.
            findViewById<TextView>(R.id.mAddress).text = location.province + location.city + location.county + location.address
        } else {
            findViewById<TextView>(R.id.mSelectAddress).show()
            mHaveAddress = false
            findViewById<TextView>(R.id.mName).hide()
            findViewById<TextView>(R.id.mPhone).hide()
            findViewById<TextView>(R.id.mAddress).hide()
        }
    }

    /**
     * Changed only by the pay type dialog, which is wired for agents only.
     */
    private var mPayMode = "type_wx_pay"

    /**
     * Created on first access; its listener is attached in initView.
     */
    private val mPayModeDialog : BottomSelectPayTypeDialog by lazy { BottomSelectPayTypeDialog(mActivity) }
    private val mReminderDialog : ReminderDialog by lazy { ReminderDialog(mActivity) }

    private fun createOrder() {
        showProgress()
        // Example: total 100 with a coupon of 10 gives 90; a balance of 30 gives balancePrice 30
        // and mWxMoney 60, while a balance of 120 gives balancePrice 90 and mWxMoney 0.
        val payPrice = mTotalPrice - mCouponJian
        var balancePrice = 0.0
        if (mPayMode == "type_balance_pay") {
            // 余额支付
            try {
                // A missing bean or a yue that cannot be parsed counts as a balance of 0, so the
                // whole amount falls to WeChat.
                balancePrice = mMyBalanceBean?.result?.yue?.toDouble() ?: 0.0
            } catch (e: Exception) { }
            if (balancePrice >= payPrice) {
                balancePrice = payPrice
                mWxMoney = 0.0
            } else {
                mWxMoney = payPrice - balancePrice
            }
        } else {
            // 微信支付
            mWxMoney = payPrice
            balancePrice = 0.0
        }
        // 是否需要微信支付 mWxMoney
        mPresenter.createOrder(::createOrderSuccess,::error,findViewById<TextView>(R.id.mAddress).text.toString(),findViewById<TextView>(R.id.mName).text.toString(),mGoodsPayList,mSizeList,
            mCouponJian.toString(),mCouponId,findViewById<TextView>(R.id.mPhone).text.toString(),findViewById<EditText>(R.id.mUserMessage).text.toString(),mTotalPrice - mCouponJian,mWxMoney,balancePrice)
    }


    private fun showCouponsList() {
        // An existing dialog is shown again with its previous selection; otherwise the list is
        // requested using the pre-coupon total.
        mCouponDialog?.also {
            if (!it.isShowing) it.show()
        } ?: kotlin.run {
            showProgress()
            mPresenter.getCouponsList(::couponsListSuccess,::couponsListFailed,mTotalPrice)
        }
    }

    private fun couponsListSuccess(bean: OrderCouponListBean) {
        hideProgress()
        // An empty or null list only shows a toast; mCouponDialog stays null, so the next tap
        // requests the list again.
        bean.msg?.also {
            if (it.isEmpty()) {
                ToastUtils.show("没有可用优惠券")
                return
            }
            initBottomCouponDialog(it)
        } ?: kotlin.run {
            ToastUtils.show("没有可用优惠券")
        }
    }

    private fun couponsListFailed(msg : String) {
        hideProgress()
        ToastUtils.show("没有可用优惠券")
    }

    private fun createOrderSuccess(bean: CreateOrderBean) {
        // A positive WeChat share requests WeChat payment parameters using the money and order
        // number returned by the server.
        if (mWxMoney > 0) {
            bean.result?.data?.also { data ->
                mPresenter.wxOrderPay(::wxOrderPaySuccess, ::error, data.money.toString(), data.odd_numbers)
            } ?: kotlin.run {
                ToastUtils.show("创建订单失败")
                hideProgress()
            }
        } else {
            ToastUtils.show("支付成功")
            // With no WeChat share the balance covered everything, so the order counts as paid and
            // all screens except the main one are closed.
            ActivityManager.mInstance.removeAllExceptMainActivity()
        }

    }

    private fun wxOrderPaySuccess(bean: OrderDoneBean) {
        hideProgress()
        bean.info?.also {
            // The payment result does not come back here; it arrives later as a BaseResp event in
            // wxSuccessResult.
            NXPayExt.payWX(this, it)
        } ?: kotlin.run {
            ToastUtils.show("支付失败")
        }
    }

    /**
     * Both flags are reset so that a later balance response neither creates an order nor opens the
     * pay mode dialog; the message is shown.
     */
    fun error(msg: String) {
        isManuallyGetBalance = false
        mIsBalancePay = false
        hideProgress()
        ToastUtils.show(msg)
    }

    /**
     * Receives events only between NXRegisterOtto in initView and NXUnRegisterOtto in onDestroy.
     */
    @Subscribe
    fun wxSuccessResult(resp: BaseResp) {
        // Any errCode but ERR_OK means the payment failed. Refreshing the balance also redraws the
        // breakdown through totalPrice.
        NXPayExt.DealWXResult(resp) { _,errCode ->
            if (errCode != BaseResp.ErrCode.ERR_OK) {
                // 只有微信支付失败才需要刷新余额
                mPresenter.getBalance(::mineBalanceSuccess, ::error)
            } else {
                ActivityManager.mInstance.removeAllExceptMainActivity()
            }
        }
    }

    @Subscribe
    fun resLocation(event: SetDefaultAddressEvent) {
        // Re-reads the shared location, so the address shown follows whatever is now stored in
        // PersonalInfoManger.
        setAddress()
    }

    override fun onDestroy() {
        super.onDestroy()
        NXUnRegisterOtto(this)
    }

    private fun initBottomCouponDialog(couponList : List<OrderCouponListBean.Data>) {
        // Built once and stored in mCouponDialog at the end, so later taps reuse this instance and
        // its adapter selection.
        val mBottomDialog = CommonDialog(mContext,R.layout.order_pay_coupon_bottom_layout)
        val cAdapter = OrderPayCouponBottomAdapter(couponList)
        cAdapter.setOnItemClickListener { _, _, position ->
            cAdapter.setSelectPosition(position)
        }
        mBottomDialog.view.findViewById<RecyclerView>(R.id.mCouponRecyclerView).layoutManager = LinearLayoutManager(mBottomDialog.mContext)
        mBottomDialog.view.findViewById<RecyclerView>(R.id.mCouponRecyclerView).adapter = cAdapter
        mBottomDialog.view.findViewById<TextView>(R.id.mCouponNonUseBut).setOnClickListener {
            // Not using a coupon resets the discount and id to their empty values and restores the
            // full total.
            mCouponJian = 0.0
            mCouponId = ""
            findViewById<TextView>(R.id.mCouponsHintTv).text = "优惠券： 选择优惠券"
            findViewById<TextView>(R.id.mCouponsPrice).text = "-0"
            findViewById<TextView>(R.id.mPartsTotalPrice).text = mTotalPrice.toString()
            totalPrice()
            mBottomDialog.dismiss()
        }
        mBottomDialog.view.findViewById<TextView>(R.id.mCouponUseBut).setOnClickListener {
            if (cAdapter.data.isEmpty()) {
                ToastUtils.show("没有可用优惠券")
                return@setOnClickListener
            }
            // 判断是否选择了优惠券
            var selectCoupon : OrderCouponListBean.Data? = null
            // If more than one item is flagged as selected, the last one in the list wins.
            cAdapter.data.forEach { itt ->
                if (itt.isSelect) {
                    selectCoupon = itt
                }
            }
            if (selectCoupon == null) {
                ToastUtils.show("请选择优惠券")
                return@setOnClickListener
            }
            // jian must parse as a double; for example a coupon with man 100 and jian 10 sets
            // mCouponJian to 10.0 and shows a total of mTotalPrice - 10.0.
            mCouponJian = selectCoupon?.jian?.toDouble() ?: 0.0
            mCouponId = selectCoupon?.rq_id ?: ""
            findViewById<TextView>(R.id.mCouponsHintTv).text = String.format("满 %s 减 %s", selectCoupon?.man, selectCoupon?.jian)
            findViewById<TextView>(R.id.mCouponsPrice).text = String.format("-%s", mCouponJian)
            findViewById<TextView>(R.id.mPartsTotalPrice).text = (mTotalPrice - mCouponJian).toString()
            // Without this call the pay detail line would still show the split for the old
            // discount.
            totalPrice() // 优惠金额变化后，刷新支付方式的说明
            mBottomDialog.dismiss()
        }
        mBottomDialog.show()
        mCouponDialog = mBottomDialog
    }

    private fun setGoodsPayList(data: DetailBean.Data.Goods) {
        val goodsPay = mutableMapOf<String,String>()
        goodsPay["num"] = data.buyCount.toString()
        goodsPay["gid"] = data.id
        goodsPay["price"] = data.goods_price
        // A null image throws instead of being stored, so every good must have goods_img1.
        goodsPay["goods_img"] = data.goods_img1?:throw NullPointerException()
        goodsPay["goods_name"] = data.goods_name
        mGoodsPayList.add(goodsPay)
    }

    /**
     * Set by the pay button in balance mode; tells mineBalanceSuccess to create the order.
     */
    private var mIsBalancePay = false
    /**
     * Set when the pay mode layout is tapped before any balance is loaded; tells
     * mineBalanceSuccess to open the pay mode dialog.
     */
    private var isManuallyGetBalance = false
    private var mMyBalanceBean : MyBalanceBean? = null

    fun mineBalanceSuccess(bean : MyBalanceBean) {
        hideProgress()
        // The bean is always stored and the detail refreshed; after that at most one follow-up
        // runs, and its flag is cleared first, so a later refresh, for example after a failed
        // WeChat payment, neither creates an order nor opens the dialog.
        mMyBalanceBean = bean
        totalPrice()
        if (mIsBalancePay) {
            mIsBalancePay = false
            createOrder()
        } else if (isManuallyGetBalance) {
            // 不是因余额支付发起的请求，一般来源于点击更改支付方式，需要显示支付方式
            isManuallyGetBalance = false
            mPayModeDialog.show()
        }
    }

    /**
     * Does the same split as createOrder but only for display; mWxMoney is left untouched.
     * Example: payable 90 with balance 30 shows balance 30 and WeChat 60.
     */
    fun totalPrice() {
        // 最终价格
        val payPrice = mTotalPrice - mCouponJian
        var mineBalance = 0.0
        var weChatPayPrice = 0.0
        try {
            mineBalance = mMyBalanceBean?.result?.yue?.toDouble() ?: 0.0
        } catch (e: Exception) { }

        if (mineBalance >= payPrice) {
            // 余额支付即可
            mineBalance = payPrice
            weChatPayPrice = 0.0
        } else {
            // 微信支付金额
            weChatPayPrice = payPrice - mineBalance
        }

        // Three cases: no WeChat share means balance only, a zero balance means WeChat only, and
        // otherwise both amounts are shown.
        if (weChatPayPrice == 0.0) {
            // 微信支付金额等于0时，表示余额足够支付
            findViewById<TextView>(R.id.mTvPayDetail).text = String.format("(余额支付%s)", mineBalance)
        } else if (mineBalance == 0.0) {
            // 余额支付金额等于0
            findViewById<TextView>(R.id.mTvPayDetail).text = String.format("(余额不足,微信支付%s)", weChatPayPrice)
        } else {
            // 两者都有值，余额支付,不足用微信支付
            findViewById<TextView>(R.id.mTvPayDetail).text = String.format("(余额支付%s,微信支付%s)", mineBalance, weChatPayPrice)
        }
    }
}
