/*
 * Keeps the user's login flag, identity, token, region, agent and bank details, and a list of
 * goods that starts empty. Gson fills isAgent from the key isdaili and bankCardNmb from
 * banknumber. Because the class is Serializable, every goods item in myGoodsList must also be
 * serializable for the object to be written out.
 */
package com.welrovel.zhixia.model.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * 用户信息
 */
class UserInfoBean : Serializable {
    // 判断用户是否登录的标准
    var isUserLogin: Boolean = false
    var username: String = ""
    var truename: String = ""
    var id: String = ""
    // 用来判断实名认证是否通过
    var status: String = ""
    var token: String = ""
    var region: String = ""
    //判断是否为代理
    @SerializedName("isdaili")
    var isAgent: String = ""

    //绑定的银行卡号
    @SerializedName("banknumber")
    var bankCardNmb: String = ""

    // 代理地区
    var dailidiqu: String = ""

    // 我的足迹
    var myGoodsList: ArrayList<DetailBean.Data.Goods> = ArrayList<DetailBean.Data.Goods>()
}
