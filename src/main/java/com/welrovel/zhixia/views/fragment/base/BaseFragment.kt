/*
 * Base fragment that inflates the layout passed to its constructor, keeps the attached context as
 * both Context and Activity, and calls initView and then initData once the view exists.
 */
package com.welrovel.zhixia.views.fragment.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import me.bakumon.statuslayoutmanager.library.OnStatusChildClickListener
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

abstract class BaseFragment(val contentLayoutId: Int) : Fragment(contentLayoutId), OnStatusChildClickListener {
    
    /**
     * Set in onAttach, so reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    lateinit var mActivity: Activity
    
    override fun onAttach(context: Context) {
        super.onAttach(context)

        this.mContext = context
        // The host context must be an Activity, otherwise this cast throws ClassCastException.
        this.mActivity = context as Activity
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views are set up before initData runs, so data hooks can write into them.
        initView()
        initData()
    }

    protected open fun initView() {}

    protected open fun initData() {}

    /**
     * 创建绑定到指定视图的状态布局构建器
     */
    protected open fun initStatusLayout(view: View):StatusLayoutManager.Builder{
        return StatusLayoutManager.Builder(view)
    }

    override fun onErrorChildClick(view: View) {

    }
    override fun onEmptyChildClick(view: View) {

    }

    override fun onCustomerChildClick(view: View) {

    }
    
}
