/*
 * Shows one message: the title comes from the "mTitle" intent extra and the HTML body from
 * "mContent". A WebView built in initView renders the body and is added to mWebViewLayout only
 * when the body is non-empty. onDestroy detaches and destroys that WebView.
 */
package com.welrovel.zhixia.views.activitys

import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.welrovel.zhixia.R
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity

class MessageDetailActivity: BaseActivity(R.layout.activity_message_detail) {

    /**
     * Set only in initView and read in initData, so initData needs initView to have run first, or
     * the addView call below fails on the null check.
     */
    private var mWebView: WebView? = null

    override fun initView() {
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener{ finish() }
        // The WebView is built in code and attached only in initData, so an empty message leaves
        // mWebViewLayout without it.
        mWebView = WebView(mContext).apply {
            val webSetting = settings
            if (webSetting != null) {
                webSetting.loadsImagesAutomatically = true
                // Together with loadWithOverviewMode, the page uses a wide viewport and is zoomed
                // out to fit the screen width.
                webSetting.useWideViewPort = true
                webSetting.loadWithOverviewMode = true
                webSetting.defaultTextEncodingName = "UTF-8"
                webSetting.domStorageEnabled = true
                webSetting.javaScriptEnabled = true
            }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun initData() {
        val mTitle = intent.getStringExtra("mTitle") ?: ""
        findViewById<TextView>(R.id.mCommonTitle).text = mTitle
        val mContent = intent.getStringExtra("mContent") ?: ""

        if (mContent.isNotEmpty()){
            // No base URL and no history URL are given; the string is treated as UTF-8 HTML.
            mWebView?.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null)
            findViewById<LinearLayout>(R.id.mWebViewLayout).addView(mWebView!!)
        }
    }

    override fun onDestroy() {
        // The WebView leaves the view hierarchy before destroy() is called; if it was never added
        // because the message was empty, removeView finds no child and does nothing.
        findViewById<LinearLayout>(R.id.mWebViewLayout).removeView(mWebView)
        mWebView?.destroy()
        super.onDestroy()
    }
}
