/*
 * Visibility shortcuts for Views: VISIBLE, INVISIBLE (keeps its layout space) and GONE (frees it),
 * applied singly, as varargs or as arrays, plus boolean setters that choose between them.
 */
package com.welrovel.zhixia.utils

import android.view.View

//显示控件
@Syntax
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Renamed because show(view) and the View.show extension would otherwise compile to the same
 * static method.
 */
@JvmName("showView")
fun show(view: View) = view.show()

@Syntax
inline fun showMoreView(vararg views: View) = views.forEach { it.show() }

@JvmName("showArray")
fun Array<out View>.showMoreView() = showMoreView(*this)


//隐藏控件
@Syntax
fun View.hide() {
    visibility = View.INVISIBLE
}

@Syntax
inline fun hideMoreView(vararg views: View) = views.forEach { it.hide() }


//隐藏控件  public final static int GONE = 8;
@Syntax
fun View.gone() {
    visibility = View.GONE
}

@JvmName("goneView")
fun gone(view: View) = view.gone()

@Syntax
inline fun goneMoreView(vararg views: View) = views.forEach { it.gone() }

@JvmName("goneArray")
fun Array<out View>.goneMoreView() = goneMoreView(*this)



/*
    使用时 设置 就是 View.view.isGone(true) 不显示
    View.view.isGone(false) 显示
 */
fun View.isGone(gone: Boolean) {
    // true gives GONE and false gives VISIBLE; isHide below does the same with INVISIBLE, so the
    // view keeps its space.
    visibility = if (gone) {
        View.GONE
    } else {
        View.VISIBLE
    }
}

fun View.isHide(gone: Boolean) {
    visibility = if (gone) {
        View.INVISIBLE
    } else {
        View.VISIBLE
    }

}
