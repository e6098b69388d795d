/*
 * Wraps common Activity chores as extensions: showing a dimmed progress HUD only while the
 * Activity is alive, hiding or showing the soft keyboard through InputMethodManager, and opening
 * the dialer. showProgressDialog uses nxIsDestroy as its guard, so a finishing or destroyed
 * Activity gets null instead of a HUD.
 */
package com.welrovel.zhixia.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.kaopiz.kprogresshud.KProgressHUD
import com.welrovel.zhixia.views.activitys.base.BaseActivity

// 显示加载中的圆形进度框
fun BaseActivity.showProgressDialog(
    isCancel: Boolean,
    background: Int = android.R.color.transparent
): KProgressHUD? {
    // Stays null when the Activity is finishing or destroyed, so callers must handle a null
    // return.
    var mProgressHUD: KProgressHUD? = null
    if (!nxIsDestroy()) {
        mProgressHUD = KProgressHUD.create(this)
            .setCancellable(isCancel)
            .setDimAmount(0.4f)
            .setBackgroundColor(ContextCompat.getColor(this, background))
            .show()
    }
    return mProgressHUD
}

// 判断 Activity 是否 Destroy
fun Activity.nxIsDestroy(): Boolean {
    return if (isFinishing || isDestroyed) {
        true
    } else {
        false
    }
}

/**
 * 隐藏输入法
 */
fun Activity.hideKeyboard() {
    val window = window
    // Skips the call when the window is set to keep the keyboard hidden or when nothing has focus,
    // since there is then no window token to hide from.
    if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        && currentFocus != null
    ) {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}

fun Activity.showKeyboard(edit: EditText) {
    edit.isFocusable = true
    edit.isFocusableInTouchMode = true
    // Puts the cursor after the last character before focusing, e.g. at index 5 for "hello".
    edit.setSelection(edit.length())
    edit.requestFocus()
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
        edit,
        0
    )
}

/**
 * 系统拨打电话
 *
 * @param context     上下文
 * @param phoneNumber 电话
 */
fun callPhone(context: Context, phoneNumber: String?) {
    if (phoneNumber.isNullOrEmpty()) {
        return
    }
    // ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
    // NEW_TASK lets a context that is not an Activity, such as the application context, start the
    // dialer.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}
