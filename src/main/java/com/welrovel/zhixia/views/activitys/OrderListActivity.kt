/*
 * Shows one status filter of the user's orders as a paged list and runs the actions offered on
 * each order row. The status code arrives as the "mType" intent extra, picks the title and is sent
 * with every list request to OrderPayPresenter, whose callbacks land in the private success and
 * failure methods below. mPageNmb is the shared paging state: loadData sets it before each
 * request, and orderListSuccess and orderListFailed read it to decide between replacing and
 * appending rows and to roll it back on failure. Actions that change an order reload page 1 and
 * post UpdateMyCenterEvent, and an UpdateOrderListEvent on the Otto bus also reloads page 1.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.customViews.dialog.BottomSelectServiceDialog
import com.welrovel.zhixia.customViews.dialog.CommonDialog
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.OrderDoneBean
import com.welrovel.zhixia.model.bean.OrderListBean
import com.welrovel.zhixia.model.bean.ServicePhoneBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.model.event.UpdateOrderListEvent
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.NXPayExt
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.NetworkUtil
import com.welrovel.zhixia.utils.isNotNullOrEmpty
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.OrderListAdapter
import com.welrovel.zhixia.views.presenters.OrderPayPresenter

/**
 * Acts as its own load-more listener, so reaching the adapter's footer calls onLoadMoreRequested.
 */
class OrderListActivity : BaseActivity(R.layout.activity_order_list), BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Number of the most recently requested page, starting at 1; only loadData moves it forward
     * and only orderListFailed moves it back.
     */
    var mPageNmb = 1
    private lateinit var mPresenter: OrderPayPresenter
    private lateinit var mAdapter: OrderListAdapter
    /**
     * Order status filter from the launching intent; 0 to 3 select a title, and the value goes
     * unchanged to every getOrderList call.
     */
    var mType:Int=0

    /**
     * Built on first use, so every later phone display reuses the same bottom dialog.
     */
    private val mSelectServiceDialog: BottomSelectServiceDialog by lazy {
        BottomSelectServiceDialog(mActivity)
    }

    override fun initView() {
        // Registered first so UpdateOrderListEvent posts reach updateList until onDestroy
        // unregisters this activity.
        NXRegisterOtto(this)
        mType=intent.getIntExtra("mType",0)
        // Values 0 to 3 map to awaiting payment, awaiting shipment, awaiting receipt and
        // completed; any other value leaves the layout's default title.
        when(mType){

            0->findViewById<TextView>(R.id.mCommonTitle).text="待付款"
            1->findViewById<TextView>(R.id.mCommonTitle).text="待发货"
            2->findViewById<TextView>(R.id.mCommonTitle).text="待收货"
            3->findViewById<TextView>(R.id.mCommonTitle).text="已完成"
        }
        // Must exist before initData's first loadData call, which uses it.
        mPresenter=OrderPayPresenter()

        findViewById<ImageView>(R.id.mCommonBack).apply {
            show()
            setOnClickListener { finish() }
        }
        findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            mAdapter=OrderListAdapter().apply {
                // A row tap opens the order's detail screen.
                setOnItemClickListener { adapter, view, position ->

                    val data=mAdapter.data[position]
                    startActivity(Intent(mContext,OrderDetailActivity::class.java).putExtra("mOrderId",data.id))

                }
                // Each row button acts on the order at that position; cancel, delete and
                // confirm-receipt first ask in a dialog, and only the right-hand button shows
                // progress and sends the request.
                setOnItemChildClickListener { adapter, view, position ->

                    val data=mAdapter.data[position]
                    when(view.id){

                        R.id.mTvCancelOrder->{

                            CommonDialog(mContext, R.layout.layout_tips_dialog, animStyle = R.style.dialog_anim_style, gravity = Gravity.CENTER).apply {
                                show()
                                this.view.findViewById<TextView>(R.id.mDialogMessage).text="确定取消该订单吗"
                                this.view.findViewById<TextView>(R.id.mDialogLeftBut).text="暂不取消"
                                this.view.findViewById<TextView>(R.id.mDialogRightBut).text="确认取消"

                                this.view.findViewById<TextView>(R.id.mDialogLeftBut).setOnClickListener { dismiss() }
                                this.view.findViewById<TextView>(R.id.mDialogRightBut).setOnClickListener {

                                    dismiss()
                                    showProgress()
                                    // Cancel and delete call the same presenter method with only
                                    // the order id and share cancelOrDeleteOrderSuccess as the
                                    // result handler.
                                    mPresenter.cancelOrDeleteOrder({cancelOrDeleteOrderSuccess(it)},{error(it)},data.id)
                                }
                            }

                        }

                        R.id.mTvCallShop->{

                            // The number is fetched once, shown, and reused from ACache on later taps.
                            val servicePhone = ACache.get(mContext).getAsString("service_phone")

                            if (servicePhone.isNullOrEmpty())
                                mPresenter.getServicePhone({servicePhoneSuccess(it)},{error(it)})
                            else
                                mSelectServiceDialog.show(servicePhone)

                        }

                        R.id.mTvConfirmReceive->{

                            CommonDialog(mContext, R.layout.layout_tips_dialog, animStyle = R.style.dialog_anim_style, gravity = Gravity.CENTER).apply {

                                show()

                                this.view.findViewById<TextView>(R.id.mDialogMessage).text="确认收货吗"
                                this.view.findViewById<TextView>(R.id.mDialogLeftBut).text="暂不收货"
                                this.view.findViewById<TextView>(R.id.mDialogRightBut).text="确认收货"

                                this.view.findViewById<TextView>(R.id.mDialogLeftBut).setOnClickListener { dismiss() }

                                this.view.findViewById<TextView>(R.id.mDialogRightBut).setOnClickListener {

                                    dismiss()
                                    showProgress()
                                    mPresenter.confirmReceive({confirmReceiveSuccess(it)},{error(it)},data.id)

                                }
                            }


                        }

                        R.id.mTvDelete->{
                            CommonDialog(mContext, R.layout.layout_tips_dialog, animStyle = R.style.dialog_anim_style, gravity = Gravity.CENTER).apply {
                                show()
                                this.view.findViewById<TextView>(R.id.mDialogMessage).text="确定删除该订单吗"
                                this.view.findViewById<TextView>(R.id.mDialogLeftBut).text="暂不删除"
                                this.view.findViewById<TextView>(R.id.mDialogRightBut).text="确认删除"

                                this.view.findViewById<TextView>(R.id.mDialogLeftBut).setOnClickListener { dismiss() }
                                this.view.findViewById<TextView>(R.id.mDialogRightBut).setOnClickListener {
                                    dismiss()
                                    showProgress()
                                    mPresenter.cancelOrDeleteOrder({cancelOrDeleteOrderSuccess(it)},{error(it)},data.id)
                                }
                            }
                        }

                        R.id.mTvPay->{
                            // Payment starts at once with no confirmation; the amount is sent as
                            // text together with the order number, and the result goes to
                            // wxOrderPaySuccess.
                            showProgress()
                            mPresenter.wxOrderPay({wxOrderPaySuccess(it)},{error(it)},
                                data.money.toString()
                            ,data.odd_numbers)
                        }

                    }



                }
                // The footer is attached to this RecyclerView and calls onLoadMoreRequested when
                // scrolled into view.
                setOnLoadMoreListener(this@OrderListActivity,findViewById<RecyclerView>(R.id.mRecyclerView))
            }
            layoutManager= LinearLayoutManager(mContext)
            adapter=mAdapter
        }
    }

    /**
     * Loads page 1 once the views and presenter exist.
     */
    override fun initData() {

        loadData(true)

    }

    /**
     * A refresh resets to page 1; otherwise the next page is asked for, e.g. after page 2 loaded,
     * mPageNmb becomes 3 before the request is sent.
     */
    private fun loadData(isRefresh:Boolean) {

        mPageNmb=if (isRefresh)
            1
        else
            mPageNmb+1

        mPresenter.getOrderList({orderListSuccess(it)},{orderListFailed(it)},mType,mPageNmb)

    }

    private fun wxOrderPaySuccess(bean: OrderDoneBean) {

        // Clears the progress shown by the pay button; the WeChat payment starts only when the
        // response carries info, otherwise a payment-failed toast appears.
        hideProgress()
        val info = bean.info
        if (info!=null){
            NXPayExt.payWX(this, info)
        }else
            ToastUtils.show("支付失败")

    }

    /**
     * Clears the progress shown before the request and shows the message.
     */
    private fun error(msg:String) {
        hideProgress()
        ToastUtils.show(msg)
    }

    /**
     * Caches only a non-empty first phone and shows it, as the next tap on mTvCallShop does from
     * the cache.
     */
    private fun servicePhoneSuccess(bean: ServicePhoneBean) {
        if (bean.result.isNotNullOrEmpty())
            if (bean.result!![0].phone.length>0) {
                ACache.get(mContext).put("service_phone",bean.result!![0].phone)
                mSelectServiceDialog.show(bean.result!![0].phone)
            }
    }

    /**
     * Without a network the footer is marked failed and mPageNmb stays unchanged, so a retry asks
     * for the same next page.
     */
    override fun onLoadMoreRequested() {

        if (!NetworkUtil.getNetworkState(mContext)){
            mAdapter.loadMoreFail()
            return
        }
        loadData(false)

    }

    private fun orderListSuccess(bean: OrderListBean) {

        // A missing result ends paging. A missing list leaves the rows as they are but still sets
        // the footer from hasnext.
        if(bean.result!=null){

            bean.result!!.list?.let {
                // mPageNmb was set by loadData for this request, so page 1 replaces all rows,
                // which drops orders that no longer match after a refresh, and later pages append.
                if (mPageNmb == 1)
                    mAdapter.setNewData(it)
                else
                    mAdapter.addData(it)
            }

            // A hasnext of 0 shows the no-more footer; any other value lets the next scroll
            // request another page.
            if (bean.result!!.hasnext==0)
                mAdapter.loadMoreEnd()
            else
                mAdapter.loadMoreComplete()
        }else{
            mAdapter.loadMoreEnd()
        }

    }

    private fun orderListFailed(msg:String) {

        // On the first page there is no footer to mark as failed, so a toast is shown instead. On
        // later pages the footer offers a retry, which asks for the failed page again.
        if (mPageNmb == 1)
            ToastUtils.show("暂无数据")
        else
            mAdapter.loadMoreFail()
        // Undoes loadData's increment, e.g. a failed page 3 sets mPageNmb back to 2; a failed page
        // 1 stays at 1.
        if (mPageNmb > 1) mPageNmb--

    }

    /**
     * Clears the dialog's progress, reloads from page 1 so the list shows the order's new state,
     * and posts UpdateMyCenterEvent for any subscriber that shows order data elsewhere.
     */
    private fun cancelOrDeleteOrderSuccess(bean: CodeAndMsgBean){

        hideProgress()
        ToastUtils.show(bean.msg)
        loadData(true)
        postEvent(UpdateMyCenterEvent())
    }

    /**
     * Same steps as cancelOrDeleteOrderSuccess, run after a confirmed receipt.
     */
    private fun confirmReceiveSuccess(bean: CodeAndMsgBean){

        hideProgress()
        ToastUtils.show(bean.msg)
        loadData(true)
        postEvent(UpdateMyCenterEvent())
    }

    /**
     * Any UpdateOrderListEvent posted on the bus while this screen is registered reloads page 1.
     */
    @Subscribe
    fun updateList(event: UpdateOrderListEvent){

        loadData(true)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView so the bus stops calling updateList on a
        // destroyed activity.
        NXUnRegisterOtto(this)
    }
}
