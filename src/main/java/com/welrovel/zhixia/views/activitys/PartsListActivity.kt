/*
 * Shows a two-column, paged grid of parts fetched from the server, filtered by category id or
 * goods name from the launching intent and by three filter checkboxes. initData and each filter
 * change fetch the first page through loadData, and scrolling to the end asks for the next page
 * through onLoadMoreRequested. Every response ends in listDataSuccess or listDataFailed, which
 * update the adapter's load-more state and switch the status layout between content and empty.
 * mPageNmb is shared by all of these, so the handlers read the page that the latest request asked
 * for.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.PartsListBean
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NetworkUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.PartsListAdapter
import kotlinx.android.synthetic.main.activity_parts_list.*
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

class PartsListActivity : BaseActivity(R.layout.activity_parts_list), BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Page number of the most recent request, starting at 1; loadData resets it to 1 on refresh
     * and adds one otherwise.
     */
    private var mPageNmb = 1

    /**
     * Category id from the intent; while empty it is left out of the request.
     */
    private var mCid = ""

    private var mGoodsName = ""

    private var mIsPriceFilter = false

    private var mIsSalesFilter = false

    private var mIsDefaultFilter = false

    private lateinit var mAdapter: PartsListAdapter

    /**
     * Built on first use and wraps mRecyclerView; this activity takes its child clicks, so
     * onEmptyChildClick receives taps on the empty layout.
     */
    private val mStatusLayoutManager: StatusLayoutManager by lazy {
        initStatusLayout(mRecyclerView).setOnStatusChildClickListener(this).build()
    }

    override fun initView() {
        mCommonTitle.text = intent.getStringExtra("mTitle") ?: "商品列表"
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        mCid = intent.getStringExtra("mCid") ?: ""
        mGoodsName = intent.getStringExtra("mGoodsName") ?: ""
        mAdapter = PartsListAdapter()
        // Opens the detail screen with the id and goods_name of the tapped item, read from the
        // adapter's current data.
        mAdapter.setOnItemClickListener { _, _, position ->
            startActivity(Intent(mContext, PartsDetailActivity::class.java)
                .putExtra("id", mAdapter.data[position].id)
                .putExtra("goodsName", mAdapter.data[position].goods_name)
            )
        }
        mAdapter.setOnLoadMoreListener(this, mRecyclerView)
        mRecyclerView.layoutManager = GridLayoutManager(mContext, 2)
        mRecyclerView.adapter = mAdapter
        mTvDefaultFilter.setOnCheckedChangeListener { _, isChecked ->
            mIsDefaultFilter = isChecked
            mTvDefaultFilter.setFilter(isChecked)
        }
        mTvPriceFilter.setOnCheckedChangeListener { _, isChecked ->
            mIsPriceFilter = isChecked
            mTvPriceFilter.setFilter(isChecked)
        }
        mTvSalesFilter.setOnCheckedChangeListener { _, isChecked ->
            mIsSalesFilter = isChecked
            mTvSalesFilter.setFilter(isChecked)
        }
    }

    /**
     * A checked box is coloured blue and an unchecked one black, and any change reloads from the
     * first page with a progress indicator.
     */
    private fun CheckBox.setFilter(isChecked: Boolean) {
        mTvDefaultFilter.isChecked = false
        mTvPriceFilter.isChecked = false
        mTvSalesFilter.isChecked = false
        this.isChecked = isChecked
        setTextColor(Color.parseColor(if (isChecked) "#059EEE" else "#000000"))
        showProgress()
        loadData(true)
    }

    override fun initData() {
        mStatusLayoutManager.showLoadingLayout()
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        mPageNmb = if (refresh) {
            1
        } else {
            mPageNmb + 1
        }
        // Every request carries the user's username, id and token from PersonalInfoManger, plus
        // the page as StartNo.
        val formBody = mutableListOf<Pair<String, Any>>()
        PersonalInfoManger.mInstance.apply {
            this.personalInfo.apply {
                formBody.add("username" to username)
                formBody.add("id_user" to id)
                formBody.add("token" to token)
            }
        }
        formBody.add("StartNo" to mPageNmb)
        if (mGoodsName.isNotEmpty()) {
            formBody.add("goods_name" to mGoodsName)
        }
        if (mCid.isNotEmpty()) {
            formBody.add("cid" to mCid)
        }
        // sales_price is always sent: "up" while the price filter is checked, otherwise "down".
        formBody.add("sales_price" to if (mIsPriceFilter) "up" else "down")
        // sales_volume is added with a fixed value only while the sales filter is checked.
        if (mIsSalesFilter) {
            formBody.add("sales_volume" to "任意字符串")
        }
        "interface.php/home/goods/goodslist".httpGet(formBody).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // Parsing into CodeBean is wrapped in runCatching, so a body that is not valid
                    // JSON gives null and falls through to the error branch rather than throwing.
                    val codeBean = runCatching { GsonUtil.instance.fromJson(result.value, CodeBean::class.java) }.getOrNull()
                    if (codeBean?.code == Constants.SUCCESS) {
                        val partsListBean = GsonUtil.instance.fromJson(result.value, PartsListBean::class.java)
                        listDataSuccess(partsListBean)
                    } else {
                        // The server's msg is shown when the body parses as CodeAndMsgBean; if
                        // that parse throws, a fixed message is used instead.
                        try {
                            val codeAndMsgBean = GsonUtil.instance.fromJson(result.value, CodeAndMsgBean::class.java)
                            listDataFailed(codeAndMsgBean.msg)
                        } catch (e: Exception) {
                            listDataFailed("数据异常")
                        }
                    }
                }
                is Result.Failure -> listDataFailed(result.error.message ?: "网络连接错误")
            }
        }
    }

    override fun onLoadMoreRequested() {
        // With no network, load-more fails at once and no request is sent, so mPageNmb keeps its
        // value.
        if (!NetworkUtil.getNetworkState(mContext)) {
            mAdapter.loadMoreFail()
            return
        }
        loadData(false)
    }

    private fun listDataSuccess(partsListBean: PartsListBean) {
        hideProgress()
        // Page 1 replaces the adapter data and later pages are appended; hasnext == 0 or a null
        // result stops further load-more.
        partsListBean.result?.apply {
            this.list?.let {
                if (mPageNmb == 1) {
                    mAdapter.setNewData(it)
                } else {
                    mAdapter.addData(it)
                }
            }
            if (this.hasnext == 0) {
                mAdapter.loadMoreEnd()
            } else {
                mAdapter.loadMoreComplete()
            }
        } ?: mAdapter.loadMoreEnd()
        // The empty layout is chosen from all loaded items, not only this page, so an empty later
        // page keeps the grid shown.
        if (mAdapter.data.size > 0) {
            mStatusLayoutManager.showSuccessLayout()
        } else {
            mStatusLayoutManager.showEmptyLayout()
        }
    }

    private fun listDataFailed(msg: String) {
        // The empty layout is shown only for a first-page failure, so items already loaded stay
        // visible; a failed later page is asked for again by the next load-more.
        if (mPageNmb == 1) {
            mStatusLayoutManager.showEmptyLayout()
        } else {
            // Example: page 3 fails, the counter drops back to 2, and the next loadData(false)
            // asks for page 3 again.
            mPageNmb--
        }
        hideProgress()
        mAdapter.loadMoreFail()
    }

    /**
     * A tap on the empty layout shows loading again and reloads the first page.
     */
    override fun onEmptyChildClick(view: View) {
        initData()
    }
}
