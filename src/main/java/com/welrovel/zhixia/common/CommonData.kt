/*
 * Supplies fixed, in-code option lists for the UI: home categories pairing a label with a
 * drawable, parts category names, and two-item choice lists. Each call builds and returns a fresh
 * list.
 */
package com.welrovel.zhixia.common

import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.CommonBean
import com.welrovel.zhixia.model.bean.HomeClassifyBean

object CommonData {

    /**
     * 首页分类栏目
     */
    fun homeClassifyList(): List<HomeClassifyBean> {
        val list = mutableListOf<HomeClassifyBean>()
        // Ten entries in all, returned in insertion order, each tied to its own drawable resource.
        list.add(HomeClassifyBean("雨刷", R.drawable.yushua))
        list.add(HomeClassifyBean("灯泡", R.drawable.dengpao))
        list.add(HomeClassifyBean("火花塞", R.drawable.huohuasai))
        list.add(HomeClassifyBean("喇叭", R.drawable.laba))
        list.add(HomeClassifyBean("易损件", R.drawable.yisunjian))
        list.add(HomeClassifyBean("轮胎", R.drawable.luntai))
        list.add(HomeClassifyBean("机油", R.drawable.jiyou))
        list.add(HomeClassifyBean("三滤", R.drawable.sanlv))
        list.add(HomeClassifyBean("皮带", R.drawable.pidai))
        list.add(HomeClassifyBean("刹车片", R.drawable.shachepian))
        return list
    }

    /**
     * 配件分类栏目名称
     */
    fun partsClassifyNameList(): List<CommonBean> {
        val list = mutableListOf<CommonBean>()
        // Only this first entry starts selected, so the list opens with it as the active category.
        list.add(CommonBean("润滑油", isSelect = true))
        list.add(CommonBean("蓄电池"))
        list.add(CommonBean("易损件"))
        list.add(CommonBean("轮胎"))
        list.add(CommonBean("维修辅材"))
        list.add(CommonBean("维修工具"))
        list.add(CommonBean("汽车养护"))
        return list
    }

    /**
     * Returns a new read-only list of exactly two entries, in the order shown.
     */
    fun getSex(): List<String> {
        return listOf("男", "女")
    }

    fun getJoinIn(): List<String> {
        return listOf("是", "否")
    }

}
