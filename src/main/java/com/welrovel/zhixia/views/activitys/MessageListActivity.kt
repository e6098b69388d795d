/*
 * Shows the user's messages page by page. loadData asks the news endpoint for page mPageNmb with
 * the stored user's credentials. It reads only the reply's code first, then either hands the
 * parsed list to the adapter or reports a message. initView wires the adapter's item click to open
 * MessageDetailActivity and its load-more callback to this activity, then loads page 1. mPageNmb
 * is shared state: it is raised before each load-more request and lowered again when that request
 * fails.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.MessageListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NetworkUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.MessageListAdapter

class MessageListActivity: BaseActivity(R.layout.activity_message_list), BaseQuickAdapter.RequestLoadMoreListener {

    lateinit var mAdapter: MessageListAdapter

    /**
     * Number of the last page requested; reset to 1 on refresh.
     */
    var mPageNmb = 1

    override fun initView() {
        findViewById<TextView>(R.id.mCommonTitle).text = "消息"
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.mRecyclerView).apply recycler@{
            mAdapter = MessageListAdapter().apply {
                onItemClickListener = (object : BaseQuickAdapter.OnItemClickListener {
                    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
                        // Position i indexes the adapter's current data, and the item's name and
                        // content become the detail screen's title and HTML body.
                        startActivity(Intent(this@MessageListActivity.mContext, MessageDetailActivity::class.java)
                                .putExtra("mTitle",mAdapter.data[i].name)
                                .putExtra("mContent",mAdapter.data[i].content))
                    }
                })
                // The label this@recycler names the RecyclerView the adapter's load-more works
                // with; the listener is this activity's onLoadMoreRequested.
                setOnLoadMoreListener(this@MessageListActivity, this@recycler)
            }
            layoutManager = LinearLayoutManager(mContext)
            adapter = mAdapter
        }
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        // With pages 1 and 2 shown, a load-more asks for StartNo 3, while a refresh asks for 1
        // again.
        mPageNmb = if (isRefresh) 1 else mPageNmb + 1
        val personalInfo = PersonalInfoManger.mInstance.getPersonalInfo()
        val params = listOf("username" to personalInfo.username,
                "id_user" to personalInfo.id,
                "token" to personalInfo.token, "StartNo" to mPageNmb)
        "interface.php/home/news/index".httpGet(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value
                    // A reply that is not valid JSON for CodeBean yields null here, which never
                    // equals SUCCESS, so it falls to the error branch instead of throwing.
                    val code = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java).code }.getOrNull()
                    if (code == Constants.SUCCESS) {
                        val messageBean = GsonUtil.instance.fromJson(json, MessageListBean::class.java)
                        messageSuccess(messageBean)
                    } else {
                        // If the error body cannot be parsed either, the fixed fallback text is
                        // shown.
                        messageFailed(try {
                            GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java).msg
                        } catch (e: Exception) {
                            "数据异常"
                        })
                    }
                }
                is Result.Failure -> messageFailed(
                        result.error.message ?: "网络连接错误"
                )
            }
        }
    }

    override fun onLoadMoreRequested() {
        // When offline, no request is sent and mPageNmb is left unchanged, so the next load-more
        // retries the same page.
        if (!NetworkUtil.getNetworkState(mContext)) {
            mAdapter.loadMoreFail()
            return
        }
        loadData(false)
    }

    private fun messageSuccess(messageBean: MessageListBean) {
        messageBean.result?.list?.let {
            // Page 1 replaces whatever the adapter held; any later page is appended.
            if (mPageNmb == 1) {
                mAdapter.setNewData(it)
            } else {
                mAdapter.addData(it)
            }
            // A page with fewer than 10 items is taken as the last: 7 items end load-more, while
            // exactly 10 allow another request.
            if (it.size < 10) {
                mAdapter.loadMoreEnd()
            } else {
                mAdapter.loadMoreComplete()
            }
        } ?: run {
            // A reply with no result or no list also ends load-more, leaving the shown items as
            // they are.
            mAdapter.loadMoreEnd()
        }
    }

    private fun messageFailed(msg: String) {
        // A failed page is asked for again by the next load-more.
        if (mPageNmb > 1) mPageNmb--
        mAdapter.loadMoreFail()
        // For example, if page 3 fails, mPageNmb drops back to 2; on a first-page failure it stays
        // at 1.
        ToastUtils.show(msg)
    }


}
