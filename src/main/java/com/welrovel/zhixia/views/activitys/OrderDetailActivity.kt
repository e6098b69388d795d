/*
 * Shows one order's detail screen, loaded by the id passed in the intent. initView registers for
 * Otto events and creates the presenter and inflater, which initData and every later callback use.
 * initData requests the detail. orderDetailSuccess then fills the address, the status-dependent
 * description rows, the price line and the goods rows, wires the action buttons, and asks for
 * logistics on shipped or finished orders. Cancel, confirm-receipt, confirm-shipping and a
 * successful WeChat payment all end in updateOrder, which posts refresh events and closes the
 * screen.
 */
package com.welrovel.zhixia.views.activitys

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.welrovel.zhixia.R
import com.welrovel.zhixia.customViews.dialog.BottomSelectServiceDialog
import com.welrovel.zhixia.customViews.dialog.CommonDialog
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.DBLogisticsBean
import com.welrovel.zhixia.model.bean.LogisticsBean
import com.welrovel.zhixia.model.bean.OrderDetailBean
import com.welrovel.zhixia.model.bean.OrderDoneBean
import com.welrovel.zhixia.model.bean.ServicePhoneBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.model.event.UpdateOrderListEvent
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXPayExt
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.utils.showMoreView
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.presenters.OrderPayPresenter

class OrderDetailActivity : BaseActivity(R.layout.activity_order_detail) {

    /**
     * Compared only with the literal "OrderDetailedActivity". A missing extra leaves it null,
     * which counts as different, so that caller gets the full button set.
     */
    private var mFrom: String? = null
    private lateinit var mInflater: LayoutInflater
    /**
     * Set in initView. Every network call on this screen, and its success and error callbacks,
     * goes through this presenter.
     */
    internal lateinit var mPresenter: OrderPayPresenter
    /**
     * Stays null until logisticsInfoSuccess parses a response, and is handed to LogisticsActivity
     * as it is at tap time. A tap before the response, or after a failed request, passes null.
     */
    internal var mLogisticsBean: LogisticsBean? = null

    override fun initView() {
        // Registration lets wxSuccessResult receive the WeChat payment result; onDestroy undoes
        // it.
        NXRegisterOtto(this)

        var mCommonTitle = findViewById<TextView>(R.id.mCommonTitle)
        mCommonTitle.text = "订单详情"

        var mCommonBack = findViewById<ImageView>(R.id.mCommonBack)
        mCommonBack.show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener {
            finish()
        }

        // Created here because initData calls it straight away and the click handlers reuse it.
        mPresenter = OrderPayPresenter()

        mInflater = LayoutInflater.from(mContext)
    }

    override fun initData() {
        // A missing extra becomes an empty id, which is still sent in the detail request.
        var mOrderId = intent.getStringExtra("mOrderId") ?: ""
        mFrom = intent.getStringExtra("mFrom")


        // The progress indicator shown here is cleared by orderDetailSuccess or by error,
        // whichever the presenter calls.
        showProgress()
        mPresenter.getOrderDetail(this::orderDetailSuccess, this::error, mOrderId)
    }

    /**
     * Adds one name/value row per map entry, in the map's iteration order. The caller passes a
     * LinkedHashMap, so rows appear in insertion order. Rows are appended and never cleared, so a
     * second call would duplicate them.
     */
    private fun initDescLayout(mOrderDetail: Map<String, String?>) {
        for ((key, value) in mOrderDetail) {
            // 显示订单描述信息
            val mDescLayout =
                mInflater.inflate(R.layout.item_order_detail_desc_layout, null)
            var mItemOrderDetailName = mDescLayout.findViewById<TextView>(R.id.mItemOrderDetailName)
            mItemOrderDetailName.text = key
            var mItemOrderDetailValue =
                mDescLayout.findViewById<TextView>(R.id.mItemOrderDetailValue)
            mItemOrderDetailValue.text = value
            findViewById<LinearLayout>(R.id.mOrderDetailDescLayout).addView(mDescLayout)
        }
    }

    private fun orderDetailSuccess(bean: OrderDetailBean) {
        hideProgress()
        // With a null result the progress is hidden but nothing is filled and no button gets a
        // listener.
        bean.result?.let {
            var mOrderDetailNickName = findViewById<TextView>(R.id.mOrderDetailNickName)
            mOrderDetailNickName.text = it.consignee

            var mOrderDetailPhone = findViewById<TextView>(R.id.mOrderDetailPhone)
            mOrderDetailPhone.text = it.telnumber

            var mOrderDetailAddress = findViewById<TextView>(R.id.mOrderDetailAddress)
            mOrderDetailAddress.text = it.address


            val mOrderDetail = LinkedHashMap<String, String?>()
            mOrderDetail["订单编号"] = it.odd_numbers
            mOrderDetail["创建时间"] = it.create_time
            // An unrecognised status leaves this empty and keeps only the two rows already added.
            var mOrderStatusStr = ""
            val mOrderStatus = it.status
            // Each later status keeps the earlier rows and adds more. For example, "2" ends with
            // five rows: order number, creation time, payment time, payment method and shipping
            // time.
            when (mOrderStatus) {
                "0" -> {
                    mOrderStatusStr = "需付款"
                    showMoreView(
                        findViewById<TextView>(R.id.mOrderDetailCancelOrder),
                        findViewById<TextView>(R.id.mOrderDetailPay)
                    )
                }
                "1" -> {
                    mOrderStatusStr = "实付款"
                    mOrderDetail["付款时间"] = it.paytime
                    mOrderDetail["支付方式"] = "微信支付"

                    // Opened from the caller named here, a paid order gets only the send-goods
                    // button. Any other caller gets call-shop and send-goods.
                    if ("OrderDetailedActivity" != mFrom) {
                        showMoreView(
                            findViewById<TextView>(R.id.mOrderDetailCallShop),
                            findViewById<TextView>(R.id.mOrderDetailSendGoods)
                        )
                    } else {
                        findViewById<TextView>(R.id.mOrderDetailSendGoods).show()
                    }

                }
                "2" -> {
                    mOrderStatusStr = "实付款"
                    mOrderDetail["付款时间"] = it.paytime
                    mOrderDetail["支付方式"] = "微信支付"
                    mOrderDetail["发货时间"] = it.issuetime
                    if ("OrderDetailedActivity" != mFrom) {
                        findViewById<TextView>(R.id.mOrderDetailConfirmReceive).show()
                    }
                }
                "3" -> {
                    mOrderStatusStr = "实付款"
                    mOrderDetail["付款时间"] = it.paytime
                    mOrderDetail["支付方式"] = "微信支付"
                    mOrderDetail["发货时间"] = it.issuetime
                    mOrderDetail["成交时间"] = it.gettiame

                    if ("OrderDetailedActivity" != mFrom) {
                        findViewById<TextView>(R.id.mOrderDetailCallShop).show()
                    }
                }
            }
            findViewById<TextView>(R.id.mOrderDetailPriceHint).text = mOrderStatusStr

            // The discount (jian) and balance (yue) are shown only when above zero. For example,
            // money 100, jian 10 and yue 0 give "¥ 100(优惠 ¥ 10)". With yue 20 as well, the line
            // reads "¥ 100(优惠 ¥ 10,余额支付 ¥ 20)".
            if (it.jian > 0) {
                if (it.yue > 0) {
                    findViewById<TextView>(R.id.mOrderDetailPrice).text =
                        String.format("¥ %s(优惠 ¥ %s,余额支付 ¥ %s)", it.money, it.jian, it.yue)
                } else {
                    findViewById<TextView>(R.id.mOrderDetailPrice).text =
                        String.format("¥ %s(优惠 ¥ %s)", it.money, it.jian)
                }
            } else if (it.yue > 0) {
                findViewById<TextView>(R.id.mOrderDetailPrice).text =
                    String.format("¥ %s(余额支付 ¥ %s)", it.money, it.yue)
            } else {
                findViewById<TextView>(R.id.mOrderDetailPrice).text =
                    String.format("¥ %s", it.money)
            }
            // 显示订单描述
            initDescLayout(mOrderDetail)

            // 显示订单商品列表
            it.goods?.let {
                // Each goods entry inflates its own row, appended to the goods container in list
                // order.
                for (item in it) {
                    val mGoodLayout =
                        mInflater.inflate(
                            R.layout.item_parts_order_detail_layout,
                            null
                        )
                    // 规格描述
                    var goodSizeStr = ""

                    (GsonUtil.instance
                        .fromJson(item.guige, Map::class.java))?.let {
                        if (it.isNotEmpty()) {
                            for ((key, value) in it) {
                                goodSizeStr += (key.toString() + value.toString())
                            }
                        }
                    }
                    Glide.with(mContext).load(item.tupian)
                        .into(
                            mGoodLayout.findViewById<ImageView>(R.id.mItemPartsImage)
                        )
                    mGoodLayout.findViewById<TextView>(R.id.mItemPartsName).text = item.name
                    mGoodLayout.findViewById<TextView>(R.id.mItemPartsPrice).text = item.goods_price
                    mGoodLayout.findViewById<TextView>(R.id.mItemPartsSize).text = goodSizeStr
                    mGoodLayout.findViewById<TextView>(R.id.mItemPartsCount).text =
                        String.format("x%s", item.goods_number)
                    findViewById<LinearLayout>(R.id.mOrderDetailGoodsLayout).addView(mGoodLayout)
                }
            }

            // 取消订单
            findViewById<TextView>(R.id.mOrderDetailCancelOrder).setOnClickListener { view2 ->
                CommonDialog(
                    mContext,
                    R.layout.layout_tips_dialog,
                    0,
                    R.style.dialog_anim_style,
                    Gravity.CENTER
                ).apply {
                    show()
                    view.findViewById<TextView>(R.id.mDialogMessage).text = "确定取消该订单吗"
                    view.findViewById<TextView>(R.id.mDialogLeftBut).text  = "暂不取消"
                    view.findViewById<TextView>(R.id.mDialogRightBut).text  = "确认取消"
                    view.findViewById<TextView>(R.id.mDialogLeftBut).setOnClickListener {
                        dismiss()
                    }
                    view.findViewById<TextView>(R.id.mDialogRightBut).setOnClickListener { _ ->
                        // 取消订单
                        dismiss()
                        showProgress()
                        // Here `it` is still the order result from the outer let, because the
                        // click lambdas name their own parameters. So the captured id is the
                        // order's id.
                        mPresenter.cancelOrDeleteOrder(this@OrderDetailActivity::cancelOrderSuccess, this@OrderDetailActivity::error, it.id)
                    }
                }
            }


            // 微信支付
            findViewById<TextView>(R.id.mOrderDetailPay).setOnClickListener { view2 ->
                showProgress()
                // Sends the amount as text together with the order number. The reply goes to
                // wxOrderPaySuccess, which starts the WeChat payment, and the final outcome
                // arrives later through wxSuccessResult.
                mPresenter.wxOrderPay(
                    this@OrderDetailActivity::wxOrderPaySuccess,
                    this@OrderDetailActivity::error,
                    it.money.toString(),
                    it.odd_numbers
                )
            }

            // 拨打电话
            findViewById<TextView>(R.id.mOrderDetailCallShop).setOnClickListener { view2 ->
                val phone = ACache.get(mContext).getAsString("service_phone")
                // When the cached number is missing, the first tap fetches, caches and shows it. A
                // later tap finds it in the cache.
                if (phone.isNullOrEmpty()) {
                    // 获取服务电话
                    mPresenter.getServicePhone(
                        this@OrderDetailActivity::servicePhoneSuccess,
                        this@OrderDetailActivity::error
                    )
                } else {
                    // The dialog is built on its first use here or in servicePhoneSuccess.
                    mSelectServiceDialog.show(phone)
                }
            }

            // 确认收货
            findViewById<TextView>(R.id.mOrderDetailConfirmReceive).setOnClickListener { view2 ->
                CommonDialog(
                    mContext,
                    R.layout.layout_tips_dialog,
                    0,
                    R.style.dialog_anim_style,
                    Gravity.CENTER
                ).apply {
                    show()
                    view.findViewById<TextView>(R.id.mDialogMessage).text = "确认收货吗"
                    view.findViewById<TextView>(R.id.mDialogLeftBut).text  = "暂不收货"
                    view.findViewById<TextView>(R.id.mDialogRightBut).text  = "确认收货"
                    view.findViewById<TextView>(R.id.mDialogLeftBut).setOnClickListener {
                        dismiss()
                    }
                    view.findViewById<TextView>(R.id.mDialogRightBut).setOnClickListener { _ ->
                        // 确认收货
                        dismiss()
                        showProgress()
                        // Same confirm-then-request flow as cancelling. Success goes to
                        // confirmReceiveSuccess, which refreshes and closes the screen.
                        mPresenter.confirmReceive(this@OrderDetailActivity::confirmReceiveSuccess, this@OrderDetailActivity::error, it.id)
                    }
                }
            }

            // 确认发货
            findViewById<TextView>(R.id.mOrderDetailSendGoods).setOnClickListener { view2 ->
                CommonDialog(
                    mContext,
                    R.layout.layout_tips_dialog,
                    0,
                    R.style.dialog_anim_style,
                    Gravity.CENTER
                ).apply {
                    show()
                    view.findViewById<TextView>(R.id.mDialogMessage).text = "确认发货吗"
                    view.findViewById<TextView>(R.id.mDialogLeftBut).text  = "暂不发货"
                    view.findViewById<TextView>(R.id.mDialogRightBut).text  = "确认发货"
                    view.findViewById<TextView>(R.id.mDialogLeftBut).setOnClickListener {
                        dismiss()
                    }
                    view.findViewById<TextView>(R.id.mDialogRightBut).setOnClickListener { _ ->
                        // 确认发货
                        dismiss()
                        showProgress()
                        // Success goes to confirmSendGoodsSuccess. Either way, the order id comes
                        // from the result that filled this screen.
                        mPresenter.confirmSendGoods(this@OrderDetailActivity::confirmSendGoodsSuccess, this@OrderDetailActivity::error, it.id)
                    }
                }
            }

            // 查看物流信息
            findViewById<ConstraintLayout>(R.id.logistics_layout).setOnClickListener { _ ->
                LogisticsActivity.start(mContext, it.trackingnum!!, it, mLogisticsBean)
            }

            // The panel and this text button open the same LogisticsActivity with the same
            // arguments.
            findViewById<TextView>(R.id.mOrderDetailLookLogistics).setOnClickListener { _ ->
                LogisticsActivity.start(mContext, it.trackingnum!!, it, mLogisticsBean)
            }

            // Logistics are requested only when a tracking number exists and the status is "2" or
            // "3". For example, a status "1" order with a tracking number makes no request, so
            // neither logistics callback runs.
            val shipOrderSn = it.trackingnum ?: ""
            if (shipOrderSn.isNotEmpty() && mOrderStatus != "1") {
                if ("2" == mOrderStatus || "3" == mOrderStatus) {
                    mPresenter.getLogisticsInfo(
                        this@OrderDetailActivity::logisticsInfoSuccess,
                        this@OrderDetailActivity::logisticsInfoError,
                        shipOrderSn
                    )
                }
            }


        }
    }

    // 服务电话返回
    internal fun servicePhoneSuccess(bean: ServicePhoneBean) {
        // Caches the first number under "service_phone", the key the call-shop handler reads, so
        // later taps skip the request. An empty list or a blank first number shows nothing and
        // raises no error.
        bean.result?.let {
            if (it.isNotEmpty() && it[0].phone.isNotEmpty()) {
                ACache.get(mContext).put("service_phone", bean.result!![0].phone)
                mSelectServiceDialog.show(it[0].phone)
            }
        }
    }

    // 取消订单或删除订单
    internal fun cancelOrderSuccess(bean: CodeAndMsgBean) {
        // The toast uses the server's own message. Confirm receipt and confirm shipping show fixed
        // texts instead.
        hideProgress()
        ToastUtils.show(bean.msg)
        updateOrder()
    }

    // 确认收货返回
    internal fun confirmReceiveSuccess(bean: CodeAndMsgBean) {
        hideProgress()
        ToastUtils.show("收货成功")
        updateOrder()

    }

    // 确认发货返回
    internal fun confirmSendGoodsSuccess(bean: CodeAndMsgBean) {
        hideProgress()
        ToastUtils.show("发货成功")
        updateOrder()
    }

    // 物流信息返回
    private fun logisticsInfoSuccess(bean: DBLogisticsBean) {
        // The placeholder text is set first. It stays if the data does not parse, if the trace
        // list is empty or null, or if anything throws, because the exception is swallowed.
        try {
            findViewById<ConstraintLayout>(R.id.logistics_layout).show()
            findViewById<TextView>(R.id.mOrderDetailLookLogistics).show()
            findViewById<TextView>(R.id.logistics_msg).text = "暂未物流信息"
            mLogisticsBean =
                GsonUtil.instance.fromJson(bean.data, LogisticsBean::class.java)

            mLogisticsBean?.let {
                it.responseParam?.let {
                    val traceList = it.trace_list
                    if (null != traceList && traceList.isNotEmpty()) {
                        // Shows only the entry at index 0 of the trace list, with its time.
                        findViewById<TextView>(R.id.logistics_msg).text = traceList[0].description
                        findViewById<TextView>(R.id.logistics_date).text = traceList[0].time
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    // 物流信息错误返回
    private fun logisticsInfoError(msg: String) {
        // The server message is ignored. The panel still appears with the placeholder text,
        // matching the empty case on success. This request never showed progress, so none is
        // hidden.
        findViewById<ConstraintLayout>(R.id.logistics_layout).show()
        findViewById<TextView>(R.id.mOrderDetailLookLogistics).show()
        findViewById<TextView>(R.id.logistics_msg).text = "暂未物流信息"
    }

    // 微信支付返回
    internal fun wxOrderPaySuccess(bean: OrderDoneBean) {
        hideProgress()
        // A missing payment info object ends in a failure toast instead of opening WeChat.
        bean.info?.let {
            NXPayExt.payWX(this, it)
        }?:kotlin.run {
            ToastUtils.show("支付失败")
        }
    }

    // 获取支付结果
    @Subscribe
    fun wxSuccessResult(resp: BaseResp) {
        // Only ERR_OK refreshes the lists and closes the screen. Other results leave the screen
        // open with no message here.
        NXPayExt.DealWXResult(resp) { _, errCode ->
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                // This is the only path from payment to refresh. Like the other successes, it
                // closes the screen through updateOrder.
                updateOrder()
            }
        }

    }

    // 报错
    internal fun error(msg: String) {
        // Failures clear the progress indicator and show the message.
        hideProgress()
        // Shared by every request except the logistics lookup, which has its own error handler.
        ToastUtils.show(msg)
    }

    /**
     * The dialog is created lazily, when the number is first shown.
     */
    private val mSelectServiceDialog by lazy {
        BottomSelectServiceDialog(mActivity)
    }

    // 更新订单列表
    private fun updateOrder() {
        // Both events are posted before finish, so the list and the personal center can refresh
        // while this screen closes.
        postEvent(UpdateOrderListEvent())
        postEvent(UpdateMyCenterEvent())
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, so no payment result reaches this activity
        // after destruction.
        NXUnRegisterOtto(this)
    }
}
