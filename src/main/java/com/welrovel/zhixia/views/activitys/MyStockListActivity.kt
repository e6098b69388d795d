/*
 * Pages through the user's stock list, with a SmartRefreshLayout driving the requests.
 * Pull-to-refresh loads page 1, pull-up loads the next page, and initData starts an automatic
 * refresh so the first page loads on open. loadData sends the credentials, dailidiqu and StartNo
 * to the wodekucun endpoint and checks the reply's code. It then passes the result to
 * detailedSuccess or detailedFailed, and both of these stop the refresh and load-more indicators.
 * mPageNmb is shared by these methods: it is raised before a load-more request and lowered when
 * that request fails.
 */
package com.welrovel.zhixia.views.activitys

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.MyStockListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.MyStockListAdapter

class MyStockListActivity : BaseActivity(R.layout.activity_my_stock_list) {

    /**
     * Number of the last page requested; 1 after a refresh.
     */
    var mPageNmb = 1

    lateinit var mAdapter: MyStockListAdapter

    override fun initView() {
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.mCommonTitle).text = "我的库存"
        mAdapter = MyStockListAdapter()
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        // Both listeners funnel into loadData, and the flag decides whether the page number resets
        // or advances.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener {  loadData(true) }
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnLoadMoreListener { loadData(false) }
    }

    override fun initData() {
        // Triggers the refresh listener set in initView, so initView must have run first.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()
    }

    private fun loadData(isRefresh: Boolean) {
        // After pages 1 and 2, a pull-up sends StartNo 3; a pull-down sends 1.
        mPageNmb = if (isRefresh) 1 else mPageNmb + 1
        val personalInfo = PersonalInfoManger.mInstance.getPersonalInfo()
        val params = listOf("username" to personalInfo.username,
                "uid" to personalInfo.id,
                "token" to personalInfo.token,
                "dailidiqu" to personalInfo.dailidiqu,
                "StartNo" to mPageNmb)
        "interface.php/Home/Order/wodekucun".httpGet(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value
                    // An unparsable reply gives null, which is never SUCCESS, so it goes to
                    // detailedFailed instead of throwing.
                    val code = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java).code }.getOrNull()
                    if (code == Constants.SUCCESS) {
                        val stockBean = GsonUtil.instance.fromJson(json, MyStockListBean::class.java)
                        detailedSuccess(stockBean)
                    } else {
                        detailedFailed(try {
                            GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java).msg
                        } catch (e: Exception) {
                            "数据异常"
                        })
                    }
                }
                is Result.Failure -> detailedFailed(
                        result.error.message ?: "网络连接错误"
                )
            }
        }
    }

    private fun detailedSuccess(detailedBean: MyStockListBean) {
        // Called whichever gesture started the request, so the refresh indicator stops even after
        // a load-more.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh()
        // A missing result or list leaves the adapter untouched, so a refresh that returns no list
        // keeps the old rows.
        detailedBean.result?.list?.let {
            if (mPageNmb == 1) {
                mAdapter.setNewData(it)
            } else {
                mAdapter.addData(it)
            }
        }
        // A hasnext of 0 or a missing hasnext disables further pull-ups; any other value, such as
        // 1, keeps load-more open.
        detailedBean.result?.hasnext?.let {
            if (it == 0) {
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMoreWithNoMoreData()
            } else {
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore()
            }
        } ?: run {
            findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * The message is not shown. Both indicators stop, the load-more is finished as failed, and the
     * next load-more asks for the failed page again.
     */
    private fun detailedFailed(msg: String) {
        // For example, if page 3 fails, mPageNmb returns to 2, so the next pull-up sends StartNo 3
        // again.
        if (mPageNmb > 1) mPageNmb--
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh()
        // Passing false finishes the load-more as unsuccessful without marking the list as having
        // no more data.
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore(false)
    }
}
