/*
 * Lists the user's balance history page by page. Pull-to-refresh loads page 1 and replaces the
 * adapter's rows, and load-more asks for the next page and appends it. Both go through loadData,
 * which keeps the current page in mPageNmb and sends it as StartNo along with username, uid and
 * token. The reply goes to detailedSuccess or error. detailedSuccess reads mPageNmb to choose
 * between replacing and appending and uses hasnext to end paging, while error rolls the page back
 * so a failed load-more can be retried.
 */
package com.welrovel.zhixia.views.activitys

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.BalanceDetailedListBean
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.BalanceDetailedListAdapter

class BalanceDetailedActivity : BaseActivity(R.layout.activity_balance_detailed) {

    lateinit var mAdapter: BalanceDetailedListAdapter

    /**
     * Holds the 1-based page of the latest request. Only loadData raises or resets it, and only
     * error lowers it.
     */
    var mPageNmb = 1

    override fun initView() {
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener { this.finish() }
        findViewById<TextView>(R.id.mCommonTitle).text = "余额明细"

        mAdapter = BalanceDetailedListAdapter()
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter

        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener { loadData(true) }
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnLoadMoreListener { loadData(false) }
    }

    override fun initData() {
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()
    }

    private fun loadData(isRefresh: Boolean) {
        // Refresh resets the page to 1 and load-more steps it up by one. For example, after a
        // refresh, two load-mores request StartNo 2 and then 3.
        mPageNmb = if (isRefresh) 1 else ++mPageNmb
        "interface.php/Home/Personal/yuemingxi".httpGet(PersonalInfoManger.mInstance.personalInfo.run {
            listOf(Pair("username", this.username),
                    Pair("uid", this.id),
                    Pair("token", this.token),
                    Pair("StartNo", mPageNmb))
        }).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value
                    // A missing or non-success code, including JSON that fails to parse, leads to
                    // error, which also undoes this call's page step.
                    if (runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                        val data = GsonUtil.instance.fromJson(json, BalanceDetailedListBean::class.java)
                        detailedSuccess(data)
                    } else {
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

    private fun detailedSuccess(data: BalanceDetailedListBean) {
        // The refresh is ended on every success, even one that answered a load-more.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh()
        val result = data.result
        if (result != null) {
            val list = result.list
            if (list != null) {
                // Page 1 replaces the rows so a refresh drops old entries, and later pages append.
                // A null list leaves the rows as they are but still updates the paging state
                // below.
                if (mPageNmb == 1) {
                    mAdapter.setNewData(list)
                } else {
                    mAdapter.addData(list)
                }
            }
            // A hasnext of 0 stops further load-more; any other value lets the user pull for the
            // next page.
            if (result.hasnext == 0) findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMoreWithNoMoreData()
            else findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore()
        } else {
            // With no result object, paging is treated as finished.
            findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    private fun error(msg: String) {
        // A failed page is asked for again by the next load-more.
        if (mPageNmb > 1) mPageNmb--
        ToastUtils.show(msg)
        // Both finishers run because error cannot tell whether a refresh or a load-more failed.
        // Only the load-more is marked as failed. For example, if page 3 fails, mPageNmb drops
        // back to 2 and the next load-more requests 3 again.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh()
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore(false)
    }
}
