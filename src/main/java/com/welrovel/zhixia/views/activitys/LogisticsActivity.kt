/*
 * Displays shipment tracking for an order. start packs a mail number, the order data and an
 * optional LogisticsBean into the intent. initView prepares the list, and initData fills the
 * consignee fields and the trace list from those extras. initData uses mAdapter, so it depends on
 * initView having run first.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Context
import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager

import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.LogisticsBean
import com.welrovel.zhixia.model.bean.OrderDetailBean
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.LogisticsAdapter
import kotlinx.android.synthetic.main.activity_logistics.*

class LogisticsActivity : BaseActivity(R.layout.activity_logistics) {
    lateinit var mAdapter: LogisticsAdapter

    companion object {
        fun start(context: Context,
                  mailNo: String,
                  data: OrderDetailBean.Data,
                  logisticsBean: LogisticsBean?) {
            context.startActivity(Intent(context, LogisticsActivity::class.java)
                .putExtra("mailNo", mailNo)
                .putExtra("mOrderData", data)
                .putExtra("mLogisticsBean", logisticsBean))
        }
    }

    override fun initView() {
        mCommonBack.show()
        mCommonTitle.text = "物流信息"
        mCommonBack.setOnClickListener { finish() }
        mAdapter = LogisticsAdapter()
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = mAdapter
    }

    override fun initData() {
        val mailNo = intent.getStringExtra("mailNo")
        val data = intent.getSerializableExtra("mOrderData") as OrderDetailBean.Data?
        val logisticsBean = intent.getSerializableExtra("mLogisticsBean") as LogisticsBean?
        logistics_no.text = String.format("快递单号：%s", mailNo)
        data?.let {
            mOrderDetailNickName.text = it.consignee
            mOrderDetailPhone.text = it.telnumber
            mOrderDetailAddress.text = String.format("收货地址：%s", it.address)
        }
        // A null at any link in this chain leaves the list unfilled, and the empty check below
        // then reports it.
        logisticsBean?.responseParam?.trace_list?.let {
            mAdapter.setNewData(it)
        }
        // This is checked after the optional fill, so the empty view appears both when there is no
        // bean and when the trace list is empty.
        if (mAdapter.data.isEmpty()) {
            mEmptyContent.show()
        }
    }
}
