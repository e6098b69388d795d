package com.welrovel.zhixia.utils

/**
 * 标记：语法糖类的扩展函数（仅作说明，不参与编译结果）
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.SOURCE)
annotation class Syntax
