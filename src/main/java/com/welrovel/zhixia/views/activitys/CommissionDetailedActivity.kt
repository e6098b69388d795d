/*
 * Lists the user's income records one page at a time. A pull-to-refresh, started automatically in
 * initData, calls loadData(true), which resets mPageNmb to 1. A load-more calls loadData(false),
 * which moves it on by one, and the number is sent as StartNo along with the stored user fields.
 * detailedSuccess replaces the adapter's items for page 1 and appends them for later pages, then
 * uses hasnext to decide whether more can load. detailedFailed steps the page number back.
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
import com.welrovel.zhixia.model.bean.CommissionDetailedListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.CommissionDetailedListAdapter
import kotlinx.android.synthetic.main.activity_commission_detailed.*

class CommissionDetailedActivity : BaseActivity(R.layout.activity_commission_detailed) {

    // This is the page last requested, which both result handlers read to know which page a
    // response belongs to.
    var mPageNmb = 1
    lateinit var mAdapter: CommissionDetailedListAdapter

    override fun initView() {
        mCommonBack.show()
        mCommonBack.setOnClickListener { finish() }
        mCommonTitle.text = "收入明细"

        mAdapter = CommissionDetailedListAdapter()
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

    private fun loadData(isRefresh: Boolean) {
        // For example, after pages 1 and 2 have loaded, a load-more asks for 3, while a refresh
        // goes back to 1.
        mPageNmb = if (isRefresh) 1 else mPageNmb + 1
        val paramsList: MutableList<Pair<String, Any?>> = mutableListOf()
        val info = PersonalInfoManger.mInstance.personalInfo
        paramsList.add(Pair("username", info.username))
        paramsList.add(Pair("uid", info.id))
        paramsList.add(Pair("token", info.token))
        paramsList.add(Pair("dailidiqu", info.dailidiqu))
        // StartNo carries the page number itself.
        paramsList.add(Pair("StartNo", mPageNmb))
        "interface.php/Home/Order/shourumingxi".httpGet(paramsList).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val resultData = result.value
                    // A body that fails to parse becomes null and is handled as an error instead
                    // of throwing.
                    val codeBean = runCatching { GsonUtil.instance.fromJson(resultData, CodeBean::class.java) }.getOrNull()
                    if (codeBean?.code == Constants.SUCCESS) {
                        val commissionDetailed = GsonUtil.instance.fromJson(resultData, CommissionDetailedListBean::class.java)
                        detailedSuccess(commissionDetailed)
                    } else {
                        try {
                            val error = GsonUtil.instance.fromJson(resultData, CodeAndMsgBean::class.java)
                            detailedFailed(error.msg)
                        } catch (e: Exception) {
                            detailedFailed("数据异常")
                        }
                    }
                }
                is Result.Failure -> {
                    detailedFailed(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    private fun detailedSuccess(commissionDetailed: CommissionDetailedListBean) {
        mSmartRefreshLayout.finishRefresh()
        commissionDetailed.result?.let {
            it.list?.let { list ->
                if (mPageNmb == 1) {
                    mAdapter.setNewData(list)
                } else {
                    mAdapter.addData(list)
                }
            }
            // Further loading stops only when hasnext is exactly 0; any other value leaves
            // load-more enabled.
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
        mSmartRefreshLayout.finishRefresh()
        // Passing false ends the load-more as failed, and together with the decrement above, the
        // next attempt asks for the same page.
        mSmartRefreshLayout.finishLoadMore(false)
    }

}
