/*
 * Shows a paged list of the signed-in user's withdrawal records, fetched over HTTP with that
 * user's username, id and token. Pull-to-refresh and load-more both go through loadData, which
 * sets mPageNmb before sending the request. The response handler then reads that same field to
 * decide whether to replace or append the adapter's data. A response whose code equals
 * Constants.SUCCESS goes to detailedSuccess; any other code, an unparsable body or a network
 * failure goes to detailedFailed. initView must run before initData, because autoRefresh fires the
 * refresh listener that initView registers.
 */
package com.welrovel.zhixia.views.activitys

import androidx.recyclerview.widget.LinearLayoutManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.WithdrawalDetailedListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.WithdrawalDetailedListAdapter
import kotlinx.android.synthetic.main.activity_withdrawal_detailed.*

/**
 *  提现明细
 */
class WithdrawalDetailedActivity : BaseActivity(R.layout.activity_withdrawal_detailed) {

    // Page index sent as StartNo: reset to 1 on refresh, raised by one before each load-more, and
    // lowered again on failure. For example, after pages 1 and 2 have loaded, a failed load-more
    // asks for page 3 and then drops back to 2.
    var mPageNmb = 1
    lateinit var mAdapter: WithdrawalDetailedListAdapter


    override fun initView() {
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        mCommonTitle.text = "提现明细"
        mAdapter = WithdrawalDetailedListAdapter()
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
        mSmartRefreshLayout.autoRefresh()
    }

    /**
     * 加载数据
     */
    private fun loadData(refresh: Boolean) {
        // The page is changed before the request goes out, so detailedSuccess compares against the
        // page that was actually requested.
        mPageNmb = if (refresh) {
            1
        } else {
            mPageNmb + 1
        }
        val personalInfo = PersonalInfoManger.mInstance.getPersonalInfo()
        val params = listOf(
            Pair("username", personalInfo.username),
            Pair("uid", personalInfo.id),
            Pair("token", personalInfo.token),
            Pair("StartNo", mPageNmb)
        )
        "interface.php/Home/Order/tixianmingxi".httpGet(params)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value
                        // runCatching turns a body that cannot be parsed into null, which then
                        // takes the failure branch instead of throwing inside the callback.
                        val codeBean = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java) }.getOrNull()
                        if (codeBean?.code == Constants.SUCCESS) {
                            // The same JSON string is parsed a second time, now into the full list
                            // type.
                            val bean = GsonUtil.instance.fromJson(json, WithdrawalDetailedListBean::class.java)
                            detailedSuccess(bean)
                        } else {
                            // 请求失败
                            try {
                                val codeAndMsg = GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java)
                                detailedFailed(codeAndMsg.msg)
                            } catch (e: Exception) {
                                detailedFailed("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> {
                        // A transport or HTTP error falls back to a fixed message when the error
                        // carries none.
                        detailedFailed(result.error.message ?: "网络连接错误")
                    }
                }
            }
    }

    /**
     * 提现明细成功
     */
    private fun detailedSuccess(bean: WithdrawalDetailedListBean) {
        // The refresh indicator is finished even for load-more responses, since this method does
        // not know which gesture started the request.
        mSmartRefreshLayout.finishRefresh()
        bean.result?.let { result ->
            result.list?.let {
                // Page 1 replaces the list and any later page appends to it. A null list leaves
                // the adapter unchanged, but the load-more state below is still settled.
                if (mPageNmb == 1) {
                    mAdapter.setNewData(it)
                } else {
                    mAdapter.addData(it)
                }
            }
            // A hasnext of 0 ends paging until the next refresh; any other value keeps load-more
            // open.
            if (result.hasnext == 0) {
                mSmartRefreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                mSmartRefreshLayout.finishLoadMore()
            }
        }?: let {
            // A response without a result is treated as the end of the list.
            mSmartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 提现明细失败
     */
    private fun detailedFailed(msg: String) {
        // Both are finished because the caller does not record whether a refresh or a load-more
        // was running. false marks the load-more as failed, and the next one asks for the failed
        // page again.
        if (mPageNmb > 1) mPageNmb--
        mSmartRefreshLayout.finishRefresh()
        mSmartRefreshLayout.finishLoadMore(false)
    }
}
