/*
 * Collects general helpers: null-or-empty list checks, a null branch runner, color and dp/px
 * conversion, screen size, digit-pattern checks on strings, app restart, province name filtering,
 * and NXMainUI, which routes a block to the main thread. NXMainUI uses KitUtil.handler or the
 * receiver's own Activity, and checks the receiver's lifecycle first, so a block is dropped for a
 * detached Fragment or a finishing Activity unless a delay is given.
 */
package com.welrovel.zhixia.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.DisplayMetrics

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * 判断集合是否为空
 *
 * 用法：
 * var alist: List<Int>? = null
 * var blist: List<Int>? = null
 * var clist = mutableListOf<Int>()
 * var dlist = mutableListOf<Int>(1, 2)
 * println("alist : ${alist.isNullOrEmpty()}")
 * println("blist : ${blist.isNullOrEmpty()}")
 * println("clist : ${clist.isNullOrEmpty()}")
 * println("dlist : ${dlist.isNullOrEmpty()}")
 * @return true 为空，反之false
 */
fun <E> List<E>?.isNullOrEmpty(): Boolean {
    // The smart cast after the null check lets isEmpty be called on the non-null list.
    return this == null || isEmpty()
}

/**
 * 用法：
 * var dlist = mutableListOf<Int>(1, 2)
 * fun main(args: Array<String>) {
 * if (dlist.isNotNullOrEmpty()) {
 * println(dlist.isNotNullOrEmpty())
 * println(dlist.isNullOrEmpty())
 * }
 * }
 */
fun <E> List<E>?.isNotNullOrEmpty(): Boolean {
    return this != null && isNotEmpty()
}


// 判断类是否为空
@Syntax
inline fun Any?.NXCheckNullAction(isNullAndy: () -> Unit, action: () -> Unit) {
    // Both lambdas are inlined at the call site and exactly one of them runs.
    if (this == null) {
        isNullAndy.invoke()
    } else {
        action.invoke()
    }
}


/**
 * 用法：
 * btnSetColor?.setOnClickListener {
 * val colorResId = resourceColorToIntColor(this@SettingActivity, R.color.colorAccent)
 *  }
 */
fun resourceColorToIntColor(context: Context, res: Int): Int {
    return ContextCompat.getColor(context, res)
}

/**
 * 用法：
 *     override fun onResume() {
super.onResume()
val yourBlockOfCode: () -> Unit = {
println("It's something")
}
NXMainUI(1500L){
yourBlockOfCode()
}
}
 */
fun <T> T.NXMainUI(delayMillis: Long = 0L, action: () -> Unit) {
    // A positive delay always goes through the main-thread handler and bypasses the lifecycle
    // checks below; e.g. NXMainUI(1500L) runs the block 1.5 s later even if the screen has closed.
    if (delayMillis > 0L) {
        KitUtil.handler.postDelayed({ action() }, delayMillis) //handler 延迟
        return
    }
    if (this is Fragment) {
        // A Fragment that is not added, or has no Activity, drops the block silently.
        if (!isAdded) return
        val activity = activity ?: return
        if (activity.isFinishing) return
        activity.runOnUiThread { action() }
        return
    }
    if (this is Activity) {
        if (isFinishing) return
        runOnUiThread { action() }
        return
    }
    // On the main thread the block runs at once; from any other thread it is posted to the main
    // looper.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        action()
        return
    }
    KitUtil.handler.post { action() }
}

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
fun dip2px(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    // Adding 0.5 before truncation rounds to the nearest pixel; e.g. 10 dp at density 2.75 gives
    // 27.5 + 0.5, truncated to 28 px.
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
 */
fun px2dip(context: Context, pxValue: Float): Int {
    val scale: Float = context.resources.displayMetrics.density
    // Same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, truncated to 10 dp.
    return (pxValue / scale + 0.5f).toInt()
}

fun screenHeight(context: Activity): Int {
    val outMetrics: DisplayMetrics = DisplayMetrics()
    context.windowManager.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.heightPixels
}

fun screenWidth(context: Activity): Int {
    val outMetrics: DisplayMetrics = DisplayMetrics()
    context.windowManager.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.widthPixels
}


//编写一个判断一个字符串是否是由相同字符组成的字符串的函数
fun equalStr(numOrStr: String): Boolean {
    // The first character is the reference, so the string must be non-empty or indexing throws;
    // "1111" returns true, while "1121" returns false at index 2.
    val ch0 = numOrStr[0]
    for (i in 0 until numOrStr.length) {
        if (ch0 != numOrStr[i]) {
            return false
        }
    }
    return true
}

//判断一个数字串是否有规律
fun isOrderNumeric(numOrStr: String): Boolean {
    // 1.判断是否都是数字
    for (ch in numOrStr.toCharArray()) {
        if (!Character.isDigit(ch)) {
            return false
        }
    }
    // 2.判断是否是有规律的数字
    for (i in numOrStr.indices) {
        if (i > 0) {
            // Each digit must be exactly one more than the one before: "1234" passes, "1357" fails
            // at index 1, and "9012" fails because 0 is not 10. A single digit passes, and an
            // empty string returns true because both loops are skipped.
            if (numOrStr[i].toString().toInt() != numOrStr[i - 1].toString().toInt() + 1) return false
        }
    }
    return true
}

//由序而退
fun isReverseOrderNumeric(numOrStr: String): Boolean {
    // 1.判断是否都是数字
    for (ch in numOrStr.toCharArray()) {
        if (!Character.isDigit(ch)) {
            return false
        }
    }
    // 2.判断是否是有规律的数字 ( 6 5 4 3 2 1 0... ) 由大到小
    for (i in numOrStr.indices) {
        if (i > 0) {
            // Mirrors the ascending check: each digit must be one less than its predecessor, so
            // "6543" passes and "6542" fails at index 3.
            if (numOrStr[i].toString().toInt() != numOrStr[i - 1].toString().toInt() - 1) return false
        }
    }
    return true
}

fun main(args: Array<String>) {
    var alist: List<Int>? = null
    System.err.println(alist.isNullOrEmpty())
}

//重启APP
fun restartApplication(activity: Activity) {
    // The launch intent is null when the package has no launcher activity, and then nothing
    // happens.
    val intent = activity.packageManager
        .getLaunchIntentForPackage(activity.packageName)
    intent?.let {
        // CLEAR_TOP with NEW_TASK brings the launcher activity to the top of its task and finishes
        // the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent)
    }
}

/**
 * 对字符串进行处理，根据特定条件进行格式化。
 *
 * 根据输入字符串进行判断，若为特定城市（上海、北京、天津、重庆），则返回空字符串；
 * 其他情况返回原字符串。
 *
 * @receiver String 待处理的字符串
 * @return String 处理后的字符串
 */
fun String.formatProvince(): String {
    // Only these four exact names map to an empty string; any other string, including one with a
    // suffix added, is returned unchanged.
    return when (this) {
        "上海", "北京", "天津", "重庆" -> {
            ""
        }

        else -> {
            this
        }
    }
}
