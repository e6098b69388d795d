/*
 * Hosts the app's four-tab main screen. Tab clicks change the status bar color and show or hide a
 * floating customer-service phone button. initData fetches a service phone number from the server,
 * and a successful reply stores the first number in ACache under "service_phone", which the phone
 * button reads on click. The back key uses a flag that a delayed runnable on the shared handler
 * clears, so two presses close to each other exit the app.
 */
package com.welrovel.zhixia.views

import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.next.easynavigation.constant.Anim
import com.next.easynavigation.view.EasyNavigationBar
import com.welrovel.zhixia.MyApplication
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.ActivityManager
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.customViews.dialog.BottomSelectServiceDialog
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.ServicePhoneBean
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.isNotNullOrEmpty
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.fragment.HomeFragment
import com.welrovel.zhixia.views.fragment.MineFragment
import com.welrovel.zhixia.views.fragment.PartsClassifyFragment
import com.welrovel.zhixia.views.fragment.ShoppingCartFragment

class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * True only during the 2000 ms window after a first back press; onBackTimeRunnable resets it.
     */
    private var isOnKeyBacking = false

    /**
     * Built lazily, so the dialog is created on the first click that finds a cached number, after
     * mActivity is set.
     */
    private val mSelectServiceDialog: BottomSelectServiceDialog by lazy {
        BottomSelectServiceDialog(mActivity)
    }

    override fun initView() {
        setStatusBarColor(R.color.white)

        val navigationBar = findViewById<EasyNavigationBar>(R.id.mEasyNavigationBar)
        // Titles, both icon arrays and the fragment list are matched by index, so positions 0 to 3
        // must keep the same order in all four.
        navigationBar
            .titleItems(arrayOf("首页", "查配件", "购物车", "个人中心"))
            .normalIconItems(
                intArrayOf(
                    R.drawable.shouye_unselect_icon,
                    R.drawable.peijian_unselect_icon,
                    R.drawable.gouwuche_unselect_icon,
                    R.drawable.gerenzhongxin_unselect_icon
                )
            )
            .selectIconItems(
                intArrayOf(
                    R.drawable.shouye_select_icon,
                    R.drawable.peijian_select_icon,
                    R.drawable.gouwuche_select_icon,
                    R.drawable.gerenzhongxin_select_icon
                )
            )
            .fragmentList(
                arrayListOf<Fragment>(
                    HomeFragment(),
                    PartsClassifyFragment(),
                    ShoppingCartFragment(),
                    MineFragment()
                )
            )
            .fragmentManager(supportFragmentManager)
            .onTabClickListener(object : EasyNavigationBar.OnTabClickListener {
                override fun onTabClickEvent(view: View?, position: Int): Boolean {
                    // Position 1 only clears the cached "selected_classify" and keeps the previous
                    // tab's bar color and button visibility, e.g. going from tab 2 to tab 1 leaves
                    // the bar blue and the button hidden.
                    when (position) {
                        0 -> {
                            setStatusBarColor(R.color.white)
                            findViewById<ConstraintLayout>(R.id.mServicePhoneLayout).show()
                        }
                        1 -> {
                            ACache.get(MyApplication.APPLICATION).remove("selected_classify")
                        }
                        2 -> {
                            setStatusBarColor(R.color.blue)
                            findViewById<ConstraintLayout>(R.id.mServicePhoneLayout).gone()
                        }
                        3 -> {
                            setStatusBarColor(R.color.blue)
                            findViewById<ConstraintLayout>(R.id.mServicePhoneLayout).show()
                        }
                    }
                    return false
                }
            })
            .anim(Anim.ZoomIn)
            .build()

        findViewById<ImageView>(R.id.mServicePhone).setOnClickListener {
            // The apply receiver is the cached string, so isNullOrEmpty and show(this) refer to
            // it. With no cached number, a click only starts the fetch, and the user must tap
            // again after the reply to see the dialog.
            ACache.get(mContext).getAsString("service_phone").apply {
                if (isNullOrEmpty()) {
                    getServicePhone()
                } else {
                    mSelectServiceDialog.show(this)
                }
            }
        }
    }

    override fun initData() {
        getServicePhone()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is where the back-key runnable then runs.
     */
    private val handler = Handler()

    /**
     * 获取服务电话
     */
    private fun getServicePhone() {
        RestSource
        "interface.php/Home/Index/phone".httpGet().responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val value = result.value
                    // The code is read inside runCatching, so malformed JSON gives null, which
                    // never equals SUCCESS and falls to the else branch.
                    if (runCatching { GsonUtil.instance.fromJson(value, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                        servicePhoneSuccess(
                            GsonUtil.instance.fromJson(
                                value,
                                ServicePhoneBean::class.java
                            )
                        )
                    } else {
                        // Passes the server's msg to error; if the body can't be parsed as
                        // CodeAndMsgBean, a fixed message is passed instead.
                        try {
                            error(GsonUtil.instance.fromJson(value, CodeAndMsgBean::class.java).msg)
                        } catch (e: Exception) {
                            error("数据异常")
                        }
                    }
                }
                is Result.Failure -> {
                    // Uses the failure's own message, or a fixed network message when it has none.
                    error(result.error.message ?: "网络连接错误")
                }
            }
        }
    }

    /**
     * 获取服务电话成功
     */
    private fun servicePhoneSuccess(bean: ServicePhoneBean) {
        // Only the first entry's phone is cached; an empty phone leaves any earlier cached value
        // in place.
        if (bean.result.isNotNullOrEmpty()) {
            if (bean.result?.get(0)?.phone!!.isNotEmpty()) {
                ACache.get(mContext).put("service_phone", bean.result?.get(0)?.phone)
            }
        }
    }

    /**
     * 跳转到某一页
     */
    fun selectPosition(position: Int) {
        // Index follows the fragment order set in initView, e.g. 2 opens the shopping cart
        // fragment.
        findViewById<EasyNavigationBar>(R.id.mEasyNavigationBar).selectTab(position)
    }

    /**
     * 设置状态栏颜色并隐藏客服按钮
     */
    fun setStatusBarAndFloatButHidden() {
        // Gives the same bar color and button state as clicking tab 2.
        setStatusBarColor(R.color.blue)
        findViewById<ConstraintLayout>(R.id.mServicePhoneLayout).gone()
    }

    var onBackTimeRunnable = Runnable {
        isOnKeyBacking = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Press at 0 ms shows the toast and sets the flag; a press at 1500 ms removes the
                // pending reset and closes every activity. A press at 2500 ms finds the flag
                // cleared and starts the cycle again.
                if (isOnKeyBacking) {
                    handler.removeCallbacks(onBackTimeRunnable)
                    ActivityManager.mInstance.removeAllActivity()
                } else {
                    isOnKeyBacking = true
                    ToastUtils.show("再按一次退出程序")
                    handler.postDelayed(onBackTimeRunnable, 2000)
                }
                // The back event is consumed, so the activity isn't finished by the default
                // handling; other keys return false.
                return true
            }
            else -> {}
        }
        return false
    }

    private fun error(msg: String?) {}
}
