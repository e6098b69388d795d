/*
 * Keeps a process-wide stack of open activities, filled through addActivity, and finishes them
 * selectively or all at once. The singleton is created lazily under a lock, while the stack itself
 * lives in the companion object. The last activity added is treated as the current one.
 */
package com.welrovel.zhixia.common

import android.app.Activity
import android.os.Process
import com.welrovel.zhixia.views.MainActivity
import com.welrovel.zhixia.views.activitys.LoginActivity
import java.util.Stack
import kotlin.system.exitProcess

class ActivityManager private constructor(){

    companion object {
        val mInstance: ActivityManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ActivityManager()
        }

        /**
         * Entries are appended only by addActivity and taken out only by the remove methods below.
         */
        private val activityStack = Stack<Activity>()
    }

    /**
     * 关闭Activity
     *
     * @param activity 要关闭的activity
     */
    fun removeActivity(activity: Activity?) {
        if (activity != null) {
            // remove matches by equals and drops only the first occurrence. finish still runs if
            // the activity was never on the stack.
            activityStack.remove(activity)
            activity.finish()
        }
    }

    /**
     * 关闭所有Activity，除了MainActivity
     */
    fun removeAllExceptMainActivity() {
        if (activityStack.size > 0) {
            // Matches are collected first and removed after the loop, because removing from the
            // stack while iterating it would throw ConcurrentModificationException.
            val removeArray = Stack<Activity>()
            for (activity in activityStack) {
                // Example: [Main, Detail, Order] finishes Detail and Order and leaves [Main].
                // Several MainActivity entries would all stay.
                if (activity !is MainActivity) {
                    removeArray.add(activity)
                    activity.finish()
                }
            }
            activityStack.removeAll(removeArray)
        }
    }

    /**
     * 关闭所有Activity，除了LoginActivity
     */
    fun removeAllExceptLoginActivity() {
        if (activityStack.size > 0) {
            val removeArray = Stack<Activity>()
            for (activity in activityStack) {
                // Same pattern as above, with LoginActivity as the kept type.
                if (activity !is LoginActivity) {
                    removeArray.add(activity)
                    activity.finish()
                }
            }
            activityStack.removeAll(removeArray)
        }
    }

    /**
     * 关闭所有Activity
     */
    fun removeAllActivity() {
        try {
            if (activityStack.size > 0) {
                val removeArray = Stack<Activity>()
                for (activity in activityStack) {
                    if (activity != null) {
                        removeArray.add(activity)
                        activity.finish()
                    }
                }
                activityStack.removeAll(removeArray)
            }
            System.gc()
            // After every activity is finished, the app process is terminated rather than left
            // running with no screens.
            Process.killProcess(Process.myPid())
            exitProcess(0)
        } catch (e: Exception) {
        }
    }

    /**
     * 获取当前Activity
     * @return 当前Activity
     */
    fun currentActivity(): Activity {
        // Throws NoSuchElementException on an empty stack, so at least one addActivity call must
        // come first.
        return activityStack.lastElement()
    }

    /**
     * 获取当前Activity的类名
     * @return 当前Activity类名
     */
    fun getCurrentActivityName(): String {
        return activityStack.lastElement().javaClass.simpleName
    }

    /**
     * 将当前Activity推入栈中
     * @param activity 要推入的activity
     */
    fun addActivity(activity: Activity) {
        // Adding the same activity twice leaves two entries, and removeActivity drops only one of
        // them.
        activityStack.add(activity)
    }

}
