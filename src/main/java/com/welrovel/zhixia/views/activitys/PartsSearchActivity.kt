/*
 * Runs a search screen that keeps the five most recent queries as clickable tags and stores them
 * in ACache under "search_history". A search starts from the search button or from a tapped tag,
 * and both go through search(). search() saves the query and opens PartsListActivity with the
 * query in the "mGoodsName" extra. The TagAdapter wraps mHistoryList itself, so any change to that
 * list needs notifyDataChanged() before the tags redraw.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.customViews.flowlayout.FlowLayout
import com.welrovel.zhixia.customViews.flowlayout.TagAdapter
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.hideKeyboard
import com.welrovel.zhixia.utils.isNotNullOrEmpty
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_parts_search.*

class PartsSearchActivity : BaseActivity(R.layout.activity_parts_search) {
    // Shared with mTagAdapter and kept newest-first; it holds at most five entries once
    // saveSearchHistory has trimmed it.
    private val mHistoryList = ArrayList<String>()
    private lateinit var mTagAdapter: TagAdapter<String>

    override fun initView() {
        setStatusBarColor(R.color.white)
        // Loaded before the adapter is attached at the adapter assignment, so the first layout
        // already shows the saved queries without a separate refresh.
        initHistoryData()
        //标题
        mCommonTitle.text = "示例商城"
        //返回
        mCommonBack.show()
        mCommonBack.setOnClickListener { finish() }

        mTagAdapter = object : TagAdapter<String>(mHistoryList) {
            override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                val tv = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_parts_search_history, null) as TextView
                tv.text = t
                return tv
            }
        }

        mSearchHistoryTagFlowLayout.adapter = mTagAdapter
        mSearchHistoryTagFlowLayout.setOnTagClickListener { _, position, _ ->
            search(mHistoryList[position])
            false
        }
        // Clears the cached copy and the in-memory list together, so the cleared history does not
        // come back on the next launch.
        mSearchHistoryCancelBut.setOnClickListener {
            ACache.get(mContext).remove("search_history")
            mHistoryList.clear()
            mTagAdapter.notifyDataChanged()
        }

        mSearchEditCleanBut.setOnClickListener {
            mSearchEdit.setText("")
        }
        mSearchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Shows the clear button only while the field has text, so emptying the field by any
            // means also hides it.
            override fun afterTextChanged(s: Editable?) {
                if (mSearchEdit.text.toString().isEmpty()) {
                    mSearchEditCleanBut.gone()
                } else {
                    mSearchEditCleanBut.show()
                }
            }
        })
        mSearchBut.setOnClickListener {
            // Only a truly empty field is rejected; a query of spaces passes through to search().
            if (mSearchEdit.text.isEmpty()) {
                ToastUtils.show("请输入搜索内容")
                return@setOnClickListener
            }
            search(mSearchEdit.text.toString())
        }
    }

    private fun search(content: String) {
        hideKeyboard()
        saveSearchHistory(content)
        startActivity(
            Intent(mContext, PartsListActivity::class.java)
                .putExtra("mGoodsName", content)
        )
    }

    override fun initData() {
    }

    // The cache read is an unchecked cast; a missing or empty entry leaves mHistoryList empty.
    private fun initHistoryData() {
        val list: ArrayList<String>? =
            ACache.get(mContext).getAsObject("search_history") as ArrayList<String>?
        if (list.isNotNullOrEmpty()) {
            mHistoryList.addAll(list!!)
        }
    }

    private fun saveSearchHistory(nowContent: String) {
        // A duplicate query returns early, so it is neither moved to the front nor re-saved;
        // searching "c" in [a,b,c] leaves the list unchanged.
        if (mHistoryList.size > 0) {
            mHistoryList.forEach {
                if (TextUtils.equals(it, nowContent)) {
                    //已在历史记录中
                    return
                }
            }
        }
        mHistoryList.add(0, nowContent)
        // A sixth entry pushes out the oldest: [a,b,c,d,e] plus "f" becomes [f,a,b,c,d,e], then
        // "e" is removed.
        if (mHistoryList.size > 5) {
            mHistoryList.removeAt(mHistoryList.size - 1)
        }
        mTagAdapter.notifyDataChanged()
        // The whole trimmed list is written back after each new query.
        ACache.get(mContext).put("search_history", mHistoryList)
    }
}
