/*
 * Sends the app's order and payment requests to a backend over HTTP with Fuel, and hands each
 * parsed reply to a caller-supplied callback. Most methods read username and token from
 * PersonalInfoManger's current profile. They add their own fields, send the request asynchronously
 * and parse the reply string with GsonUtil. Each reply is first read as a CodeBean; only when its
 * code equals Constants.SUCCESS is it parsed again into the method's own bean and passed to the
 * success callback. Every other outcome reaches the error callback as a single String. The
 * presenter keeps no state, so calls need no particular order and may run concurrently.
 */
package com.welrovel.zhixia.views.presenters

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.CreateOrderBean
import com.welrovel.zhixia.model.bean.DBLogisticsBean
import com.welrovel.zhixia.model.bean.MyBalanceBean
import com.welrovel.zhixia.model.bean.OrderCouponListBean
import com.welrovel.zhixia.model.bean.OrderDetailBean
import com.welrovel.zhixia.model.bean.OrderDoneBean
import com.welrovel.zhixia.model.bean.OrderListBean
import com.welrovel.zhixia.model.bean.ServicePhoneBean
import com.welrovel.zhixia.utils.GsonUtil

/**
 * Has no fields and no constructor arguments, so one instance can serve any number of screens;
 * each method builds its own parameter list and owns nothing after the request is handed to Fuel.
 */
class OrderPayPresenter {

    //获取优惠券信息
    fun getCouponsList(couponsListSuccess: (OrderCouponListBean) -> Unit,
                       error: (String) -> Unit,
                       totalPrice: Double) {
        // Pairs keep insertion order and allow nullable values; Fuel turns this list into query
        // parameters for httpGet and into a form-encoded body for httpPost.
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        // Inside apply, username and token resolve to the profile object's fields. The values are
        // copied into the list at call time, so a later profile change does not alter a request
        // already built.
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
        }
        // The Double is sent through its string form, so a totalPrice of 99.5 arrives as
        // total=99.5.
        paramsArrayList.add("total" to totalPrice)
        "interface.php/home/reduce/reducemake"
            .httpGet(paramsArrayList)
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        // runCatching turns any parse failure into null. A body that is not JSON,
                        // or that lacks a code, therefore compares unequal to Constants.SUCCESS
                        // and falls into the error branch instead of throwing out of the callback.
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            // The same body is parsed a second time into the full bean; CodeBean
                            // was read only to decide which branch to take.
                            couponsListSuccess(GsonUtil.instance.fromJson(data, OrderCouponListBean::class.java))
                        } else {
                            // The server's msg is preferred for the error text. If the body cannot
                            // be parsed as CodeAndMsgBean, or the call throws, the catch
                            // substitutes a fixed fallback message so error is still called
                            // exactly once.
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        // Failure covers transport errors such as no connection or timeouts. When
                        // the exception carries no message, a fixed network-error text is passed
                        // instead.
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * Reads one page of orders with a GET; type and pageNmb are forwarded unchanged, with no range
     * check here. The reply reaches orderListSuccess only after the code check passes.
     */
    fun getOrderList(orderListSuccess: (OrderListBean) -> Unit,
                     error: (String) -> Unit,
                     type: Int,
                     pageNmb: Int) {
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
        }
        // The server keys are "status" and "StartNo"; type and pageNmb are only the local names.
        paramsArrayList.add("status" to type)
        paramsArrayList.add("StartNo" to pageNmb)
        "interface.php/home/Order/order"
            .httpGet(paramsArrayList)
            .responseString {_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            orderListSuccess(GsonUtil.instance.fromJson(data, OrderListBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * One request serves both cancel and delete: only the order id is sent, so the server decides
     * which applies. Success returns the whole CodeAndMsgBean, letting the caller show the
     * server's msg.
     */
    fun cancelOrDeleteOrder(cancelOrDeleteOrderSuccess: (CodeAndMsgBean) -> Unit,
                            error: (String) -> Unit,
                            orderId: String) {
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
        }
        // orderId goes as a form field of a POST body, not in the query string as in the GET
        // methods.
        paramsArrayList.add("id" to orderId)
        "interface.php/home/Order/delorder"
            .httpPost(paramsArrayList)
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            cancelOrDeleteOrderSuccess(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * Confirms receipt of an order through the Personal/status endpoint with a POST.
     */
    fun confirmReceive(confirmReceiveSuccess: (CodeAndMsgBean) -> Unit,
                       error: (String) -> Unit,
                       orderId: String) {
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
            // Unlike cancelOrDeleteOrder, this request also carries the profile's id as uid next
            // to the order id.
            paramsArrayList.add("uid" to id)
        }
        paramsArrayList.add("id" to orderId)
        "interface.php/home/Personal/status"
            .httpPost(paramsArrayList)
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            confirmReceiveSuccess(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * Sends the same four fields as confirmReceive (username, token, uid, id) but to the fahuo
     * endpoint, and reports back in the same way.
     */
    fun confirmSendGoods(confirmSendGoodsSuccess: (CodeAndMsgBean) -> Unit,
                       error: (String) -> Unit,
                       orderId: String) {
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
            paramsArrayList.add("uid" to id)
        }
        paramsArrayList.add("id" to orderId)
        "interface.php/home/Order/fahuo"
            .httpPost(paramsArrayList)
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            confirmSendGoodsSuccess(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * Has the same flow as the others but reports every failure through orderDetailFailed: server
     * msg, fixed fallback when the body cannot be parsed, or the exception message.
     */
    fun getOrderDetail(orderDetailSuccess: (OrderDetailBean) -> Unit,
                       orderDetailFailed: (String) -> Unit,
                       orderId: String) {
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
        }
        paramsArrayList.add("id" to orderId)
        "interface.php/home/Order/details"
            .httpGet(paramsArrayList)
            .responseString {_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            orderDetailSuccess(GsonUtil.instance.fromJson(data, OrderDetailBean::class.java))
                        } else {
                            try {
                                orderDetailFailed(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                orderDetailFailed("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        orderDetailFailed(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * 创建订单
     */
    fun createOrder(createOrderSuccess: (CreateOrderBean) -> Unit,
                    error: (String) -> Unit,
                    address: String,
                    consignee: String,
                    goods: List<Map<String, String>>,
                    guige: List<Map<String, String>>,
                    jian: String,
                    juanId: String,
                    telNumber: String,
                    message: String,
                    totalMoney: Double,
                    wxMoney: Double,
                    balanceMoney: Double) {
        // Mixes profile fields with the order form and posts them all in one body. Profile fields
        // come first, though the server receives them as named fields, so order only matters for
        // readability.
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("uid" to id)
            paramsArrayList.add("token" to token)
            // isAgent is sent as isdaili in every case, but region is added as dailidiqu only when
            // isAgent is not the string "1". A profile with isAgent "0" sends both fields; one
            // with "1" sends isdaili alone.
            paramsArrayList.add("isdaili" to isAgent)
            if (isAgent != "1") {
                paramsArrayList.add("dailidiqu" to region)
            }
        }
        paramsArrayList.add("address" to address)
        paramsArrayList.add("consignee" to consignee)
        // Both lists travel as a single JSON string each. For example, listOf(mapOf("id" to "3"))
        // is sent as the text [{"id":"3"}], so an empty list becomes [].
        paramsArrayList.add("goods" to GsonUtil.instance.toJson(goods))
        paramsArrayList.add("guige" to GsonUtil.instance.toJson(guige))
        paramsArrayList.add("jian" to jian)
        paramsArrayList.add("juanId" to juanId)
        paramsArrayList.add("telNumber" to telNumber)
        paramsArrayList.add("message" to message)
        // The three amounts are renamed on the wire: wxMoney goes as money, balanceMoney as yue
        // and totalMoney as zong. Nothing here checks that the first two add up to the third.
        paramsArrayList.add("money" to wxMoney)
        paramsArrayList.add("yue" to balanceMoney)
        paramsArrayList.add("zong" to totalMoney)
        "interface.php/home/Order/index"
            .httpPost(paramsArrayList)
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            createOrderSuccess(GsonUtil.instance.fromJson(data, CreateOrderBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * 发起支付
     */
    fun wxOrderPay(wxOrderPaySuccess: (OrderDoneBean) -> Unit,
                   error: (String) -> Unit, money: String, orderNmb: String) {
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
        }
        // money is already a String and is sent as given, with no number formatting. orderNmb goes
        // as goods_number.
        paramsArrayList.add("price" to money)
        paramsArrayList.add("goods_number" to orderNmb)
        "interface.php/home/pay/wx_pay"
            .httpPost(paramsArrayList)
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            wxOrderPaySuccess(GsonUtil.instance.fromJson(data, OrderDoneBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * 获取联系客服电话
     */
    fun getServicePhone(servicePhoneSuccess: (ServicePhoneBean) -> Unit,
                   error: (String) -> Unit) {
        "interface.php/Home/Index/phone"
            .httpGet()
            .responseString{_,_,result ->
                when(result){
                    is Result.Success ->{
                        // Unlike the other calls, this request sends no parameters and no profile
                        // credentials. Only the reply handling is shared with the rest.
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            servicePhoneSuccess(GsonUtil.instance.fromJson(data, ServicePhoneBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * 获取余额信息
     */
    fun getBalance(mineBalanceSuccess: (MyBalanceBean) -> Unit,
                        error: (String) -> Unit) {
        // Fetches the balance with a GET to the confirmorder endpoint, sending username, token and
        // the profile id as uid.
        val paramsArrayList = arrayListOf<Pair<String, Any?>>()
        PersonalInfoManger.mInstance.getPersonalInfo().apply {
            paramsArrayList.add("username" to username)
            paramsArrayList.add("token" to token)
            paramsArrayList.add("uid" to id)
        }
        "interface.php/Home/Order/confirmorder"
            .httpGet(paramsArrayList)
            .responseString {_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            mineBalanceSuccess(GsonUtil.instance.fromJson(data, MyBalanceBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    /**
     * 获取物流信息
     */
    fun getLogisticsInfo(logisticsInfoSuccess: (DBLogisticsBean) -> Unit,
                        error: (String) -> Unit, mailNo: String) {
        // The target is an absolute URL taken from the zhixia.logistics system property, with a
        // fixed default when the property is unset. Only mailNo is posted; no profile credentials
        // are added. The reply is still judged by the same CodeBean code check as the other
        // endpoints.
        System.getProperty("zhixia.logistics", "http://203.0.113.10:8088/mailNo")
            .httpPost(listOf("mailNo" to mailNo))
            .responseString {_,_,result ->
                when(result){
                    is Result.Success ->{
                        val data = result.get()
                        if (runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            logisticsInfoSuccess(GsonUtil.instance.fromJson(data, DBLogisticsBean::class.java))
                        } else {
                            try {
                                error(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                            } catch (e : Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure ->{
                        val ex = result.getException()
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }
}
