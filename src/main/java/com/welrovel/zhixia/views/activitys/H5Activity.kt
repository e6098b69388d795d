/*
 * Shows a web page whose address and title come from the launching Intent extras "mH5Url" and
 * "mH5Title", each falling back to an empty string. initData builds a WebView in code, ties its
 * loading progress to mH5ProgressBar and adds it to mH5RootLayout. It keeps a reference in
 * mWebView so that onDestroy can detach and destroy it.
 */
package com.welrovel.zhixia.views.activitys

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.welrovel.zhixia.R
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_h5.*

class H5Activity : BaseActivity(R.layout.activity_h5) {

    // Holds the view built in initData so onDestroy can remove and destroy it; it is null until
    // then.
    private var mWebView: WebView? = null

    override fun initView() {
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
    }

    override fun initData() {
        val h5Url = intent.getStringExtra("mH5Url") ?: ""
        mCommonTitle.text = intent.getStringExtra("mH5Title") ?: ""
        val webView = WebView(mContext).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            webChromeClient = object : WebChromeClient() {

                override fun onProgressChanged(view: WebView?, newProgress: Int) {

                    // At 100 the bar is hidden rather than filled; lower values update it, so 40
                    // sets the progress to 40.
                    if (newProgress == 100) {
                        mH5ProgressBar.gone()
                    } else {
                        mH5ProgressBar.progress = newProgress
                    }

                    super.onProgressChanged(view, newProgress)

                }
            }

            // 页面跳转在 WebView 内处理
            webViewClient = WebViewClient()

            settings.apply {
                // JavaScript and DOM storage are on for pages that need them, and the wide
                // viewport with overview mode fits the page to the screen width.
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                defaultTextEncodingName = "UTF-8"
                builtInZoomControls = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
            }
        }

        // Loading starts before the view is attached to the layout.
        webView.loadUrl(h5Url)
        mH5RootLayout.addView(webView)
        mWebView = webView
    }

    override fun onDestroy() {
        // The page's WebView goes with the screen.
        mH5RootLayout.removeView(mWebView)
        // The view is destroyed after it is removed from the layout and before super.onDestroy
        // runs.
        mWebView?.destroy()
        super.onDestroy()
    }


}
