/*
 * Shows a paged list of order detail rows from the server and opens a per-order screen when a row
 * is tapped. Pull-to-refresh and load-more both call loadData, which sets the page counter and
 * sends the user's credentials with the page number as a GET request. The parsed reply goes to
 * detailedSuccess or detailedFailed. All three share mPageNmb: it decides whether rows replace or
 * extend the adapter, and a failure rolls it back. initData triggers a refresh, so the listeners
 * from initView must already be attached for anything to load.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.OrderDetailedListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.OrderDetailedListAdapter
import kotlinx.android.synthetic.main.activity_order_detailed.*

/**
 * 订单明细
 */
class OrderDetailedActivity : BaseActivity(R.layout.activity_order_detailed) {

    lateinit var mAdapter: OrderDetailedListAdapter
    // Page number sent as StartNo. It is reset to 1 on refresh and incremented on load-more.
    var mPageNmb = 1

    override fun initView() {
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        mCommonTitle.text = "订单明细"
        mAdapter = OrderDetailedListAdapter()
        // The tapped row's id is passed on, together with a tag naming this screen as the caller.
        mAdapter.setOnItemClickListener { _, _, i ->
            startActivity(
                Intent(mContext, OrderDetailActivity::class.java)
                    .putExtra("mOrderId", mAdapter.data[i].id)
                    .putExtra("mFrom", "OrderDetailedActivity")
            )
        }
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = mAdapter
        mSmartRefreshLayout.setOnRefreshListener {
            loadData(true)
        }
        mSmartRefreshLayout.setOnLoadMoreListener {
            loadData(false)
        }
    }

    override fun initData() {
        // Runs the refresh listener, so the first page loads through the same path as
        // pull-to-refresh.
        mSmartRefreshLayout.autoRefresh()
    }

    // The page is changed before the request, so the callbacks read the page that was asked for.
    // For example, a load-more from page 2 requests page 3.
    private fun loadData(isRefresh: Boolean) {
        if (isRefresh) {
            mPageNmb = 1
        } else {
            mPageNmb++
        }
        val params: MutableList<Pair<String, Any?>> = mutableListOf()
        val mPersonalInfo = PersonalInfoManger.mInstance.personalInfo
        params.add(Pair("username", mPersonalInfo.username))
        params.add(Pair("uid", mPersonalInfo.id))
        params.add(Pair("token", mPersonalInfo.token))
        params.add(Pair("dailidiqu", mPersonalInfo.dailidiqu))
        params.add(Pair("StartNo", mPageNmb))
        "interface.php/Home/Order/ordermingxi".httpGet(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val responseData = result.value
                    // Only the code is parsed first. A reply that isn't valid JSON yields null and
                    // goes to the failure branch instead of throwing.
                    val baseBean = runCatching { GsonUtil.instance.fromJson(responseData, CodeBean::class.java) }.getOrNull()
                    if (baseBean?.code == Constants.SUCCESS) {
                        val bean = GsonUtil.instance.fromJson(responseData, OrderDetailedListBean::class.java)
                        detailedSuccess(bean)
                    } else {
                        // Non-success replies are read for msg. If that parse also fails, a
                        // generic data-error text is shown.
                        try {
                            val bean = GsonUtil.instance
                                .fromJson(responseData, CodeAndMsgBean::class.java)
                            detailedFailed(bean.msg)
                        } catch (exception: Exception) {
                            detailedFailed("数据异常")
                        }
                    }
                }

                is Result.Failure -> {
                    // Falls back to a fixed text when the network error carries no message.
                    detailedFailed(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    private fun detailedSuccess(bean: OrderDetailedListBean) {
        // Called on every success, even after a load-more, so whichever indicator is running gets
        // ended.
        mSmartRefreshLayout.finishRefresh()
        bean.result?.let {
            // Page 1 replaces the rows and later pages append them. A null list leaves the rows as
            // they were.
            it.list?.let { list ->
                if (mPageNmb == 1) {
                    mAdapter.setNewData(list)
                } else {
                    mAdapter.addData(list)
                }
            }
            // A hasnext of 0 stops further load-more. A missing result does the same.
            if (it.hasnext == 0) {
                mSmartRefreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                mSmartRefreshLayout.finishLoadMore()
            }
        } ?: mSmartRefreshLayout.finishLoadMoreWithNoMoreData()
    }

    private fun detailedFailed(msg: String) {
        // A failed page is asked for again by the next load-more.
        if (mPageNmb > 1) mPageNmb--
        ToastUtils.show(msg)
        // Both indicators are ended, with load-more marked as failed, because either action may
        // have started this request.
        mSmartRefreshLayout.finishRefresh()
        mSmartRefreshLayout.finishLoadMore(false)
    }
}
