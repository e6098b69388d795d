/*
 * Shows one product's detail page. initView sets up the title bar, a placeholder banner and a
 * WebView that is not yet attached. initData then requests the goods details using the user's name
 * and token and the "id" extra. A successful reply fills the banner and text fields, loads any
 * HTML intro and wires the two purchase buttons, while any failure ends in a toast. The two
 * buttons share one NowBuyDialog that is built on first use.
 */
package com.welrovel.zhixia.views.activitys

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.webkit.WebView
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.GlideBannerImageLoader
import com.welrovel.zhixia.customViews.dialog.NowBuyDialog
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.DetailBean
import com.welrovel.zhixia.model.event.UpdateShoppingCartEvent
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.dip2px
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.youth.banner.Banner
import kotlinx.android.synthetic.main.activity_parts_detail.*

class PartsDetailActivity : BaseActivity(R.layout.activity_parts_detail) {
    // Built on the first purchase-button tap and reused after that, so repeated taps do not stack
    // new dialogs.
    private var mNowBuyDialog: NowBuyDialog? = null
    // Created in initView but added to mWebViewLayout only when the reply carries an intro.
    private var mWebView: WebView? = null

    override fun initView() {
        mCommonTitle.text = intent.getStringExtra("goodsName") ?: "商品详情"
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }

        // Both must run before the reply arrives, because dataSuccess updates mBanner and loads
        // content into mWebView.
        initBanner()
        initWebView()
    }

    override fun initData() {
        val personalInfo = PersonalInfoManger.mInstance.getPersonalInfo()
        // A missing "id" extra is sent as an empty string rather than being left out.
        val params = arrayListOf(
            "username" to personalInfo.username,
            "id" to (intent.getStringExtra("id") ?: ""),
            "token" to personalInfo.token
        )
        // make sure the RestSource object is initialised before the request
        RestSource
        "interface.php/home/goods/goods_details".httpGet(params).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.value
                    // If the body is not valid JSON, runCatching yields null, which never equals
                    // Constants.SUCCESS, so unparsable text goes to the error branch instead of
                    // throwing.
                    if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                        val bean: DetailBean = GsonUtil.instance.fromJson(data, DetailBean::class.java)
                        dataSuccess(bean)
                    } else {
                        try {
                            // The body is parsed again to read its message; if this parse also
                            // fails, the fixed "数据异常" text is shown.
                            val msg = GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg
                            dataFailed(msg)
                        } catch (e: Exception) {
                            dataFailed("数据异常")
                        }
                    }
                }

                is Result.Failure -> {
                    val ex = result.error
                    // Transport errors that carry no message fall back to a generic network-error
                    // text.
                    dataFailed(ex.message ?: "网络连接错误")
                }
            }
        }
    }

    private fun initBanner() {
        mBanner.setImageLoader(GlideBannerImageLoader(R.drawable.default_banner_icon, ImageView.ScaleType.FIT_XY))
        // This single local drawable stays on screen until dataSuccess replaces it with server
        // images.
        val list = arrayListOf(R.drawable.default_banner_icon)
        mBanner.setImages(list)
        mBanner.start()
    }

    private fun initWebView() {
        mWebView = WebView(mContext).apply {
            settings?.apply {
                // 自适应显示图像
                loadsImagesAutomatically = true
                useWideViewPort = true
                loadWithOverviewMode = true
                defaultTextEncodingName = "UTF-8"
                domStorageEnabled = true
                javaScriptEnabled = true
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dip2px(mContext, 50f)
            }
        }
    }

    private fun dataSuccess(bean: DetailBean) {
        // The reply comes back asynchronously and may arrive after the activity is destroyed;
        // views are not touched in that case.
        if (isDestroyed) return
        // With no result, nothing is filled in and the purchase buttons get no listeners.
        val data = bean.result ?: return
        data.goods?.let { goods ->
            val list: ArrayList<String> = ArrayList()
            // Each of the three image slots is kept only if it is non-empty and contains "upload".
            // For example, slots "x/upload/1.jpg", "" and null give a one-image banner, and if no
            // slot qualifies the banner is updated with an empty list.
            if (!goods.goods_img1.isNullOrEmpty() && goods.goods_img1!!.contains("upload")) {
                list.add(goods.goods_img1!!)
            }
            if (!goods.goods_img2.isNullOrEmpty() && goods.goods_img2!!.contains("upload")) {
                list.add(goods.goods_img2!!)
            }
            if (!goods.goods_img3.isNullOrEmpty() && goods.goods_img3!!.contains("upload")) {
                list.add(goods.goods_img3!!)
            }
            mBanner.update(list)
            mTvDesc.text = goods.goods_name
            mTvNo.text = String.format("产品编号:%s", goods.goods_number)
            mTvPrice.text = String.format("¥%s", goods.goods_price)
            // A null or empty sales volume is shown as "已售0件".
            mTvPriceSalesVolume.text = String.format("已售%s件", if (goods.sales_volume.isNullOrEmpty()) "0" else goods.sales_volume)

            if (!goods.goods_intro.isNullOrEmpty()) {
                mWebView?.loadDataWithBaseURL(null, goods.goods_intro ?: "", "text/html", "utf-8", null)
                // This is the only addView call, so a product without an intro leaves the WebView
                // detached.
                mWebViewLayout.addView(mWebView)
            }
        }
        mAddCartBut.setOnClickListener {
            showNowBuyDialog(0, data)
        }
        mNowBuyBut.setOnClickListener {
            showNowBuyDialog(1, data)
        }
    }

    private fun dataFailed(msg: String) {
        ToastUtils.show(msg)
    }

    // Type 0 comes from the add-to-cart button and 1 from the buy-now button. data reaches the
    // dialog only when it is constructed; later calls only pass a new type.
    fun showNowBuyDialog(type: Int, data: DetailBean.Data) {
        if (mNowBuyDialog?.isShowing == true) {
            return
        }
        // When a dialog already exists, its show(type) result is non-null and the Elvis branch is
        // skipped. Otherwise a new dialog is built, stored in mNowBuyDialog and shown.
        mNowBuyDialog?.show(type)
            ?: NowBuyDialog(mActivity as BaseActivity, data).apply {
                mNowBuyDialog = this
            }.show(type)
    }

    override fun onDestroy() {
        // Posted on every destroy, whether or not anything was bought.
        postEvent(UpdateShoppingCartEvent())
        // The WebView is removed from its parent before destroy() is called, and both steps run
        // before super.onDestroy().
        mWebViewLayout.removeView(mWebView)
        mWebView?.destroy()
        super.onDestroy()
    }
}
