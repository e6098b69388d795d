/*
 * Runs the home screen: a header with a banner, a five-column category grid and three image
 * shortcuts sits above a two-column, paged parts list fetched from the goods-list endpoint.
 * initView must run before initData, because it creates mAdapter and mHeadView, which loading and
 * the list callbacks use. Category taps store a title in ACache under "selected_classify" and then
 * call MainActivity.selectPosition(1), handing the choice to that tab through the cache. The
 * region label comes from the cached "current_city_data" or, when that is absent, from a location
 * request whose result arrives through the Otto subscriber. mPageNmb is state shared by loadData,
 * listDataSuccess and listDataFailed.
 */
package com.welrovel.zhixia.views.fragment

import android.Manifest
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.permissionx.guolindev.PermissionX
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.MyApplication
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.CommonData
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.LocationManager
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.dialog.CommonDialog
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.PartsListBean
import com.welrovel.zhixia.model.event.CurrentCityBean
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.ImageUtil
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.NetworkUtil
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.MainActivity
import com.welrovel.zhixia.views.activitys.H5Activity
import com.welrovel.zhixia.views.activitys.MessageListActivity
import com.welrovel.zhixia.views.activitys.PartsDetailActivity
import com.welrovel.zhixia.views.activitys.PartsSearchActivity
import com.welrovel.zhixia.views.activitys.SearchCityActivity
import com.welrovel.zhixia.views.adapter.HomeClassifyAdapter
import com.welrovel.zhixia.views.adapter.PartsListAdapter
import com.welrovel.zhixia.views.fragment.base.BaseFragment
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerListener

class HomeFragment : BaseFragment(R.layout.fragment_home), BaseQuickAdapter.RequestLoadMoreListener {

    lateinit var mAdapter: PartsListAdapter

    /**
     * Null until a city is read from the cache or accepted from an Otto event; currentCitySuccess
     * checks for null to decide whether a network-located city may set the label.
     */
    private var mCurrentCityBean: CurrentCityBean? = null
    /**
     * Page number sent as StartNo; a value of 1 means the list is replaced rather than appended.
     */
    var mPageNmb = 1

    /**
     * Created on the first showQRCode call and reused after that.
     */
    private var mQRCodeDialog: CommonDialog? = null

    private val mImageUtil by lazy {
        ImageUtil()
    }
    lateinit var mHeadView: View
    override fun initView() {

        // Registration lets currentCitySuccess receive CurrentCityBean events, including one
        // caused by the location request that initData may start.
        NXRegisterOtto(this)

        view!!.findViewById<LinearLayout>(R.id.mSearchLayout).setOnClickListener {
            startActivity(Intent(mContext, PartsSearchActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.mMessageBut).setOnClickListener {
            startActivity(Intent(mContext, MessageListActivity::class.java))
        }


        // The current label text is passed along as the selected city name.
        view!!.findViewById<ConstraintLayout>(R.id.mRegionLayout).setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SearchCityActivity::class.java
                ).putExtra(
                    "mSelectCityName",
                    view!!.findViewById<TextView>(R.id.mTvRegion).text.toString()
                )
            )
        }

        // The header is built once and added to the parts adapter below, so it scrolls with the
        // list.
        mHeadView = HomeHeadViewHolder(mContext).view

        mHeadView.findViewById<Banner>(R.id.mHeaderBanner)
            .setOnBannerListener(object : OnBannerListener {
                override fun OnBannerClick(position: Int) {

                    // Only banner positions 0 to 2 map to a category; a tap on position 3 or later
                    // does nothing and does not switch tabs.
                    if (position > 2) return
                    when (position) {
                        0 -> ACache.get(MyApplication.APPLICATION)
                            .put("selected_classify", "雨刷")
                        1 -> ACache.get(MyApplication.APPLICATION)
                            .put("selected_classify", "灯泡")
                        2 -> ACache.get(MyApplication.APPLICATION)
                            .put("selected_classify", "火花塞")

                    }

                    (mActivity as MainActivity).selectPosition(1)
                }

            })


        mHeadView.findViewById<RecyclerView>(R.id.mHeaderClassifyRecyclerView).run {
            val adapter = HomeClassifyAdapter()
            adapter.setNewData(CommonData.homeClassifyList())
            // Uses the same cache key as the banner, so a grid tap and a banner tap reach the
            // other tab the same way.
            adapter.setOnItemClickListener { _, _, position ->
                ACache.get(MyApplication.APPLICATION)
                    .put("selected_classify", adapter.data[position].title)
                (mActivity as MainActivity).selectPosition(1)
            }
            layoutManager = GridLayoutManager(mContext, 5)
            this.adapter = adapter
        }

        mHeadView.findViewById<ImageView>(R.id.mHeaderBrand).setOnClickListener {
            startActivity(
                Intent(mContext, H5Activity::class.java)
                    .putExtra("mH5Url", "http://www.company.example")
                    .putExtra("mH5Title", "公司官网")
            )


        }
        mHeadView.findViewById<ImageView>(R.id.mHeaderBrandA).setOnClickListener {
            startActivity(
                Intent(mContext, H5Activity::class.java)
                    .putExtra("mH5Url", "http://query.example")
                    .putExtra("mH5Title", "查询")
            )
        }

        mHeadView.findViewById<ImageView>(R.id.mHeaderBrandB).setOnClickListener {
            showQRCode()
        }


        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).run {
            mAdapter = PartsListAdapter()
            mAdapter.addHeaderView(mHeadView)
            // Opens the detail screen with the tapped item's id and goods_name.
            mAdapter.setOnItemClickListener { adapter, view, position ->
                startActivity(
                    Intent(mContext, PartsDetailActivity::class.java).putExtra(
                        "id",
                        mAdapter.data[position].id
                    ).putExtra("goodsName", mAdapter.data[position].goods_name)
                )
            }
            // Binds this fragment as the load-more listener for this RecyclerView, so
            // onLoadMoreRequested runs when the list is scrolled to its end.
            mAdapter.setOnLoadMoreListener(this@HomeFragment, this)
            layoutManager = GridLayoutManager(mContext, 2)
            adapter = mAdapter
        }
    }

    override fun initData() {

        // A city saved earlier by currentCitySuccess takes precedence; location is started only
        // when nothing is cached, and the label waits for an event.
        mCurrentCityBean = ACache.get(mContext).getAsObject("current_city_data") as CurrentCityBean?
        if (mCurrentCityBean == null) {
            LocationManager.mInstance.startLocation(this)
        } else {
            view!!.findViewById<TextView>(R.id.mTvRegion).show()
            view!!.findViewById<TextView>(R.id.mTvRegion).text =
                mCurrentCityBean!!.district
        }

        // The first load is always a refresh, so page 1 replaces whatever the adapter holds.
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        if (refresh) {
            // A refresh restarts at page 1. A load-more increments the page before the request, so
            // listDataSuccess can tell the two apart by checking mPageNmb == 1; listDataFailed
            // steps it back so a retry asks for the same page.
            mPageNmb = 1
        } else {
            mPageNmb++
        }
        // The user's name, id and token go with every request, together with the page number.
        val params = mutableListOf<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.personalInfo

        params.add("username" to personalInfo.username)
        params.add("id_user" to personalInfo.id)
        params.add("token" to personalInfo.token)
        params.add("StartNo" to mPageNmb)

        "interface.php/home/goods/goodslist".httpGet(params)
            .responseString { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        val data = result.value
                        // The body is parsed twice. This first pass reads only the code, and a
                        // parse error becomes null, so a malformed body falls into the else branch
                        // instead of throwing.
                        val codeBean =
                            runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java) }.getOrNull()
                        // Only a matching success code leads to the full PartsListBean parse; any
                        // other code, including a null codeBean, reports a failure.
                        if (codeBean?.code == Constants.SUCCESS) {
                            val listDataBean =
                                GsonUtil.instance.fromJson(data, PartsListBean::class.java)
                            listDataSuccess(listDataBean)
                        } else {

                            // If the error body cannot be parsed as CodeAndMsgBean either, a fixed
                            // message is passed instead.
                            try {
                                val errorTipsBean = GsonUtil.instance
                                    .fromJson(data, CodeAndMsgBean::class.java)
                                listDataFailed(errorTipsBean.msg)
                            } catch (e: Exception) {
                                listDataFailed("数据异常")
                            }
                        }


                    }

                    is Result.Failure -> {
                        // Transport errors pass the exception's message, or a fixed fallback when
                        // it has none.
                        val error = result.error
                        listDataFailed(
                            error.message ?: "网络连接错误"
                        )
                    }
                }

            }

    }

    override fun onLoadMoreRequested() {
        // With no network, load-more fails at once without touching mPageNmb, so the next attempt
        // asks for the same page.
        if (!NetworkUtil.getNetworkState(mContext)) {
            mAdapter.loadMoreFail()
            return
        } else {
            loadData(false)
        }
    }

    /**
     * 加载配件成功
     */
    private fun listDataSuccess(partsListBean: PartsListBean) {
        // A missing result ends paging. A missing list with a present result still updates the
        // load-more state from hasnext.
        partsListBean.result?.let {
            it.list?.let {
                // For example, after a refresh mPageNmb is 1 and the list replaces the data; a
                // load-more that raised it to 2 appends the list instead.
                if (mPageNmb == 1) {
                    mAdapter.setNewData(it)
                } else {
                    mAdapter.addData(it)
                }
            }
            // hasnext 0 marks the last page and stops further load-more calls; any other value
            // lets the next one run.
            if (it.hasnext == 0) {
                mAdapter.loadMoreEnd()
            } else {
                mAdapter.loadMoreComplete()
            }
        } ?: run { mAdapter.loadMoreEnd() }
    }

    private fun listDataFailed(msg: String) {
        // Undoes the increment from loadData(false). A failed request for page 3 leaves mPageNmb
        // at 2, so the retry asks for page 3 again; a failed refresh stays at 1.
        if (mPageNmb > 1) mPageNmb--
        mAdapter.loadMoreFail()
    }


    private fun showQRCode() {

        // An existing dialog that is already showing is left alone; otherwise it is shown again.
        // The image click listener is attached only once, when the dialog is created.
        mQRCodeDialog?.let {
            if (it.isShowing) return
            it.show()
        } ?: run {
            mQRCodeDialog =
                CommonDialog(
                    mContext,
                    R.layout.layout_tips_dialog_qr_code,
                    animStyle = R.style.dialog_anim_style,
                    gravity = Gravity.CENTER
                )
            mQRCodeDialog!!.show()
            mQRCodeDialog!!.view.findViewById<ImageView>(R.id.mIvQrCode).setOnClickListener {

                // Tapping the QR image asks for storage permission before the image is saved.
                checkStoragePermission(it)
            }
        }
    }

    /**
     * 检查存储权限，授权后保存图片
     */
    private fun checkStoragePermission(view: View) {
        // Denied permissions get an explanation dialog, and permanently denied ones a dialog
        // pointing to Settings. The image is saved only when every permission is granted; a
        // partial grant does nothing.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(
                    deniedList,
                    "点击保存图片,您需要开启存储权限",
                    "确定",
                    "取消"
                )
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "您需要在“设置”中手动允许必要的权限",
                    "确定",
                    "取消"
                )
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    mImageUtil.saveQRCode(this.mActivity)
                }

            }
    }


    /**
     * 用于接收OTTO中的城市监听
     */
    @Subscribe
    fun currentCitySuccess(beanCurrent: CurrentCityBean) {
        // An event with an empty district is ignored and leaves the label and cache untouched.
        if (beanCurrent.district.isEmpty()) {
            return
        } else {
            view!!.findViewById<TextView>(R.id.mTvRegion).show()
            // A city that did not come from network location always replaces the label, the cache
            // and mCurrentCityBean. A network-located city is accepted only while no city is
            // known. For example, with a city already cached, a later network fix leaves the label
            // as it is.
            if ((beanCurrent.isFromNetLocation && mCurrentCityBean == null) || !beanCurrent.isFromNetLocation) {
                view!!.findViewById<TextView>(R.id.mTvRegion).text = beanCurrent.district
                ACache.get(mContext).put("current_city_data", beanCurrent)
                mCurrentCityBean = beanCurrent
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in initView, so events after the view is destroyed no longer
        // reach the view!! lookups.
        NXUnRegisterOtto(this)
    }
}
