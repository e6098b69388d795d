/*
 * Shows the signed-in user's coupons in a list and lets a tap claim one. initView sets up the
 * title bar and the adapter. A tap on a row shows a progress indicator and passes that row's
 * fields to getCoupon. initData fetches the list with a GET carrying the stored username and
 * token, and fills the adapter on success. Both requests handle replies the same way: check the
 * code field, then parse the full bean, else fall back to the msg field, else to a fixed text.
 */
package com.welrovel.zhixia.views.activitys

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.CouponListBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.CouponListAdapter

class CouponListActivity : BaseActivity(R.layout.activity_coupon_list) {

    /**
     * Assigned in initView. The click lambda inside apply reads it only when a row is tapped,
     * which happens after the assignment has finished.
     */
    lateinit var mAdapter: CouponListAdapter

    override fun initView() {
        findViewById<TextView>(R.id.mCommonTitle).text = "我的优惠券"
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener { finish() }

        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        mAdapter = CouponListAdapter().apply {
            setOnItemClickListener { _, _, position: Int ->
                val data = mAdapter.data[position]
                // Every branch of the claim callback ends in getCouponSuccess or getCouponFailed,
                // and both hide this progress indicator again.
                showProgress()
                getCoupon(data.id, data.time, data.man, data.jian)
            }
        }
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = mAdapter
    }

    override fun initData() {
        // Username and token come from the stored personal info and are sent as query parameters
        // of the GET.
        val params = mutableListOf<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.getPersonalInfo()
        params.add("username" to personalInfo.username)
        params.add("token" to personalInfo.token)

        "interface.php/home/reduce/index".httpGet(params)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val data = result.value
                        // "10000" is the server's success code
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            val couponListBean = GsonUtil.instance.fromJson(data, CouponListBean::class.java)
                            couponListSuccess(couponListBean)
                        } else {
                            // Used when the body is not JSON carrying a msg, so that a fixed text
                            // is still reported.
                            try {
                                val msg = GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg
                                couponListFailed(msg)
                            } catch (e: Exception) {
                                couponListFailed("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> {
                        // Network and HTTP errors arrive here; the error's own message is
                        // preferred, with a fixed text when it has none.
                        val msg = result.error.message ?: "网络连接错误"
                        couponListFailed(msg)
                    }
                }
            }
    }

    /**
     * The row's id is sent as rq_id, alongside the user's own id, while time, man and jian are
     * passed on exactly as the tapped row held them.
     */
    private fun getCoupon(couponId: String, time: String, man: String, jian: String) {
        val params = mutableListOf<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.getPersonalInfo()
        params.add("username" to personalInfo.username)
        params.add("token" to personalInfo.token)
        params.add("id" to personalInfo.id)
        params.add("rq_id" to couponId)
        params.add("time" to time)
        params.add("man" to man)
        params.add("jian" to jian)

        "interface.php/home/reduce/reduceadd".httpPost(params)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val data = result.value
                        // Same guarded code check as in initData; only the bean parsed on success
                        // differs.
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            val codeBean = GsonUtil.instance.fromJson(data, CodeBean::class.java)
                            getCouponSuccess(codeBean)
                        } else {
                            try {
                                val msg = GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg
                                getCouponFailed(msg)
                            } catch (e: Exception) {
                                getCouponFailed("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> {
                        val msg = result.error.message ?: "网络连接错误"
                        getCouponFailed(msg)
                    }
                }
            }
    }


    private fun couponListSuccess(bean: CouponListBean) {
        // bean.msg holds the coupon rows, and setNewData replaces the list rather than appending
        // to it.
        mAdapter.setNewData(bean.msg)
    }

    private fun couponListFailed(msg: String) {
        // Whatever msg carries, every list failure shows this same fixed toast.
        ToastUtils.show("暂无数据")
    }

    private fun getCouponSuccess(bean: CodeBean) {
        // The event is posted before the progress indicator is hidden and the success toast
        // appears.
        UpdateMyCenterEvent().postEvent()
        hideProgress()
        ToastUtils.show("领取成功")
    }

    private fun getCouponFailed(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }
}
