/*
 * Shows a two-pane parts category browser: a vertical list of top-level categories on the left and
 * a three-column grid of the selected category's son1 children on the right. initData posts the
 * user's username, id and token to the category endpoint. On success, dataSuccess selects the
 * first category and fills both adapters; on failure, a toast shows the message. Clicking a left
 * item swaps the grid data and mTitle, and clicking a grid item opens PartsListActivity with
 * mTitle and that child's id. When the page becomes visible, a category name cached under
 * "selected_classify" can reselect a left item.
 */
package com.welrovel.zhixia.views.fragment

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.MyApplication
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.ClassifyBean
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.views.MainActivity
import com.welrovel.zhixia.views.activitys.PartsListActivity
import com.welrovel.zhixia.views.activitys.PartsSearchActivity
import com.welrovel.zhixia.views.adapter.PartsClassifyListAdapter
import com.welrovel.zhixia.views.adapter.PartsClassifyNameAdapter
import com.welrovel.zhixia.views.fragment.base.BaseFragment

/**
 * 配件查询 分类 fragment
 */
class PartsClassifyFragment : BaseFragment(R.layout.fragment_parts_classify) {

    private lateinit var mNameAdapter: PartsClassifyNameAdapter
    private lateinit var mListAdapter: PartsClassifyListAdapter
    /**
     * Category name of the current left-list selection, sent as the "mTitle" extra when a grid
     * item is opened; it stays empty until data loads.
     */
    private var mTitle = ""

    override fun initView() {
        // 标题
        val mCommonTitle = requireView().findViewById<TextView>(R.id.mCommonTitle)
        mCommonTitle.text = "查配件"

        // 搜索车型
        requireView().findViewById<TextView>(R.id.mEditCarType).setOnClickListener {
            startActivity(Intent(mContext, PartsSearchActivity::class.java))
        }

        val mClassifyNameRecyclerView = requireView().findViewById<RecyclerView>(R.id.mClassifyNameRecyclerView)
        // 左侧名称列表
        mNameAdapter = PartsClassifyNameAdapter().apply {
            // initCheckedData(position) updates the left list's selection state before the title
            // and grid are switched to that category.
            setOnItemClickListener { adapter, view, position ->
                initCheckedData(position)
                // 设置Title
                mTitle = mNameAdapter.data[position].category
                // 设置列表数据
                mListAdapter.setNewData(mNameAdapter.data[position].son1)
            }
        }
        mClassifyNameRecyclerView.apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = mNameAdapter
        }

        val mClassifyListRecyclerView = requireView().findViewById<RecyclerView>(R.id.mClassifyListRecyclerView)
        // 右侧类型列表
        mListAdapter = PartsClassifyListAdapter().apply {
            // The id is read from the grid adapter's current data, so position refers to whichever
            // category's children were set last.
            setOnItemClickListener { adapter, view, position ->
                startActivity(
                    Intent(mContext, PartsListActivity::class.java)
                        .putExtra("mTitle", mTitle)
                        .putExtra("mCid", mListAdapter.data[position].id)
                )
            }
        }
        mClassifyListRecyclerView.apply {
            layoutManager = GridLayoutManager(mContext, 3)
            adapter = mListAdapter
        }
    }

    override fun initData() {
        // 查询配件分类
        val params = arrayListOf<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        params.add(Pair("username", personalInfo.username))
        params.add(Pair("id_user", personalInfo.id))
        params.add(Pair("token", personalInfo.token))
        "interface.php/home/goods/category".httpPost(
            params
        ).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val resultData = result.value
                    // 数据解析
                    val code = runCatching { GsonUtil.instance.fromJson(resultData, CodeBean::class.java).code }.getOrNull()
                    if (code == Constants.SUCCESS) {
                        // 返回成功
                        val classifyBean =
                            GsonUtil.instance.fromJson(resultData, ClassifyBean::class.java)
                        dataSuccess(classifyBean)
                    } else {
                        // 返回失败
                        val msg = try {
                            GsonUtil.instance.fromJson(resultData, CodeAndMsgBean::class.java).msg
                        } catch (e: Exception) {
                            "数据异常"
                        }
                        dataFailed(msg)
                    }
                }
                is Result.Failure -> {
                    // Request errors show the error's own message, or a fixed text when it has
                    // none.
                    dataFailed(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    private fun dataSuccess(bean: ClassifyBean) {
        val data = bean.result
        // A null or empty result changes nothing: both lists keep their old data and mTitle keeps
        // its value.
        if (!data.isNullOrEmpty()) {
            // Preselects the first category so that the list, grid and title agree. For example,
            // with result [A, B] the grid shows A.son1 and mTitle becomes A.category.
            data[0].isSelect = true
            mNameAdapter.setNewData(data)
            mListAdapter.setNewData(data[0].son1)
            mTitle = data[0].category
        }
    }

    private fun dataFailed(msg: String) {
        ToastUtils.show(msg)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // 设置悬浮 视图隐藏
            (mActivity as MainActivity).setStatusBarAndFloatButHidden()

            // Reselection is skipped until the category request has filled the left list.
            if (mNameAdapter.data.isEmpty()) return
            // 设置选中的分类
            var classifyName =
                ACache.get(MyApplication.APPLICATION).getAsString("selected_classify") ?: ""
            if (classifyName.isEmpty()) return
            // Some cached names are mapped onto a different category name before matching; any
            // other name is used unchanged.
            classifyName = when (classifyName) {
                "三滤" -> "易损件"
                "机油" -> "汽保工具"
                "皮带" -> "易损件"
                "轮胎" -> "汽保工具"
                "刹车片" -> "易损件"
                else -> classifyName
            }
            // initCheckedData(name) returns the index of the matching category, and the title and
            // grid then follow that index the same way a click does.
            val checkedIndex = mNameAdapter.initCheckedData(classifyName)
            // 设置Title
            mTitle = mNameAdapter.data[checkedIndex].category
            // 设置列表数据
            mListAdapter.setNewData(mNameAdapter.data[checkedIndex].son1)
        }
    }

}
