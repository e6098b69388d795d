/*
 * Base activity that prepares every subclass. On create it registers with ActivityManager, builds
 * an ImmersionBar and applies the blue status bar. It then stores itself as mActivity and mContext
 * and calls initView followed by initData; on destroy it unregisters. Subclasses fill in those two
 * hooks and can use showProgress and hideProgress, which track one KProgressHUD at a time. The
 * status-layout click callbacks are empty defaults for subclasses to override.
 */
package com.welrovel.zhixia.views.activitys.base

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.kaopiz.kprogresshud.KProgressHUD
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.ActivityManager
import com.welrovel.zhixia.utils.showProgressDialog
import me.bakumon.statuslayoutmanager.library.OnStatusChildClickListener
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

/**
 *  基类
 */
abstract class BaseActivity(val contentLayoutId: Int)
    : AppCompatActivity(contentLayoutId), OnStatusChildClickListener {

    /**
     * 沉浸式
     */
    protected lateinit var mImmersionBar: ImmersionBar
    /**
     * Activity
     */
    lateinit var mActivity: Activity
    /**
     * Only subclasses can reassign it, and it is set in onCreate, so reading it before then throws
     * for an uninitialized lateinit.
     */
    protected set
    /**
     * Context
     */
    lateinit var mContext: Context
    protected set
    /**
     * 加载dialog
     */
    private var kProgressHUD: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 将本Activity添加到管理列表中
        ActivityManager.mInstance.addActivity(this)
        // The builder is kept and reused: setStatusBarColor and setFullScreen each add options to
        // it and call init again.
        mImmersionBar = ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .navigationBarColor(R.color.white)
        mActivity = this
        mContext =this
        // This default runs before initView, so a status bar call made from initView is applied
        // after it.
        setStatusBarColor(R.color.blue)
        // initView runs before initData, so views and listeners already exist when loading starts.
        initView()
        initData()
    }

    protected open fun initView() {

    }

    protected open fun initData() {

    }

    /**
     * 默认沉浸式状态栏
     */
    open fun setStatusBarColor(statusBarColor: Int) {
        mImmersionBar.statusBarColor(statusBarColor).statusBarDarkFont(true).init()
        val isOppo = Build.MANUFACTURER.contains("OPPO") || Build.MANUFACTURER.contains("oppo")
        // On OPPO devices below API 23 the bar is initialized a second time, with
        // statusBarDarkFont(true, 0.2f).
        if (isOppo && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mImmersionBar.statusBarColor(statusBarColor).statusBarDarkFont(true, 0.2f).init()
        }
    }

    /**
     * 设置全屏 状态栏字体为黑
     */
    open fun setFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mImmersionBar
                    .fitsSystemWindows(false)
                    .statusBarDarkFont(true)
                    .flymeOSStatusBarFontColor(R.color.black)
                    .transparentStatusBar()
                    .init()
            } catch (e: Exception) {
                // Failures are logged under the "welrovel" tag instead of being thrown, with an
                // empty string when the exception has no message.
                Log.e("welrovel", e.message ?: "")
            }
        }
    }

    /**
     * 加载中
     */
    open fun showProgress(isCancel: Boolean = true) {
        // Any HUD still showing is dismissed before its reference is replaced, so only the newest
        // one is tracked.
        kProgressHUD?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        kProgressHUD = showProgressDialog(isCancel)
    }

    /**
     * 关闭加载
     */
    open fun hideProgress() {
        // This only dismisses the HUD and keeps the reference, so the next showProgress finds it
        // hidden and replaces it.
        kProgressHUD?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * 多状态布局
     */
    open fun initStatusLayout(view: View): StatusLayoutManager.Builder {
        // Returns a bare builder for the given view, to which the caller adds layouts and
        // listeners before building.
        return StatusLayoutManager.Builder(view)
    }

    override fun onErrorChildClick(view: View) {

    }

    override fun onEmptyChildClick(view: View) {

    }

    override fun onCustomerChildClick(view: View) {

    }

    override fun onDestroy() {
        // The activity is removed from the management list after the framework's own teardown.
        super.onDestroy()
        // 将本Activity移出管理列表中
        ActivityManager.mInstance.removeActivity(this)
    }

}
