/*
 * Collects the server endpoint paths, base address, success code and payment type tags. Most URL
 * values are relative paths without a leading slash, written to sit under BASE_URL. URL_LOGISTICS
 * is the one absolute address, carrying its own scheme, host and port. Path case varies between
 * entries (home and Home), and each is sent exactly as written.
 */
package com.welrovel.zhixia.common

object Constants {
    /**
     * The missing leading slash, together with BASE_URL's trailing slash, yields exactly one
     * separator between base and path.
     */
    const val URL_LOGIN: String = "interface.php/home/index/login"
    const val URL_SMS: String = "interface.php/home/index/verification"
    const val URL_REGISTER: String = "interface.php/home/index/register"
    const val URL_FORGET_PASSWORD: String = "interface.php/home/index/repass"
    const val URL_NEW_MESSAGE: String = "interface.php/home/news/index"
    const val URL_STOCK: String = "interface.php/home/stock/index"
    const val URL_CATEGORY: String = "interface.php/home/goods/category"
    const val URL_GOODS_LIST: String = "interface.php/home/goods/goodslist"
    const val URL_DETAIL: String = "interface.php/home/goods/goods_details"
    const val URL_CREATE_ORDER: String = "interface.php/home/Order/index"
    const val URL_ORDER_LIST: String = "interface.php/home/Order/order"
    const val URL_MY_INFO: String = "interface.php/home/Personal/index"
    const val URL_ORDER_DETAIL: String = "interface.php/home/Order/details"
    const val URL_ADDRESS_LIST: String = "interface.php/home/address/index"
    const val URL_ADD_ADDRESS: String = "interface.php/home/address/addressadd"
    const val URL_UPDATE_ADDRESS: String = "interface.php/home/address/update"
    const val URL_DELETE_ADDRESS: String = "interface.php/home/address/del"
    const val URL_DEFAULT_ADDRESS: String = "interface.php/home/address/moren"

    /**
     * 微信支付
     */
    const val URL_WX_PAY: String = "interface.php/home/pay/wx_pay"
    const val URL_GET_COUPON: String = "interface.php/home/reduce/reduceadd"
    const val URL_MY_COUPON: String = "interface.php/home/reduce/reducedetail"
    const val URL_SELECT_COUPON_AT_BUY: String = "interface.php/home/reduce/reducemake"
    const val URL_CHECK_COUPON: String = "interface.php/home/reduce/index"
    /**
     * Because this is absolute, resolving it against a base URL keeps its own host instead of
     * BASE_URL's.
     */
    const val URL_LOGISTICS: String = "http://203.0.113.10:8088/mailNo"
    const val URL_ORDER_CANCEL_OR_DELETE: String = "interface.php/home/Order/delorder"
    const val URL_ORDER_CONFIRM_RECEIVE: String = "interface.php/home/Personal/status"
    /**
     * From here on, several paths use the capitalised Home segment; keep the case when editing.
     */
    const val URL_MINE_BALANCE: String = "interface.php/Home/Order/confirmorder"

    /**
     * 货品管理
     */
    const val URL_MY_STOCK: String = "interface.php/Home/Order/wodekucun"
    const val URL_INCOME_DETAILED: String = "interface.php/Home/Order/shourumingxi"
    const val URL_MINE_BALANCE_DETAILED: String = "interface.php/Home/Personal/yuemingxi"
    const val URL_ORDER_DETAILED: String = "interface.php/Home/Order/ordermingxi"

    /**
     * 卖货收入
     */
    const val URL_SALE_INCOME: String = "interface.php/Home/Order/shouru"
    const val URL_ORDER_CONFIRM_SEND_GOODS: String = "interface.php/home/Order/fahuo"
    const val URL_COMPLETION_INFO: String = "interface.php/home/index/information"
    const val URL_UPDATE_PORTRAIT: String = "interface.php/home/Personal/upditimg"
    const val URL_UPDATE_INFO: String = "interface.php/home/Personal/save"

    /**
     * 提现
     */
    const val URL_WITHDRAWAL: String = "interface.php/Home/Order/withdrawal"
    const val URL_WITHDRAWAL_DETAILED: String = "interface.php/Home/Order/tixianmingxi"

    /**
     * 获取客服热线电话
     */
    const val URL_SERVICE_PHONE: String = "interface.php/Home/Index/phone"

    /**
     * 微信充值
     */
    const val URL_WX_RECHARGE: String = "interface.php/Home/pay/wx_chongzhi"

    /**
     * 获取城市列表
     */
    const val URL_CITY: String = "interface.php/home/index/my_area"

    /**
     * Relative paths resolve beneath this address only because it ends with a slash. Without it,
     * the last segment would be replaced during resolution.
     */
    const val BASE_URL: String = "https://shop.example/"

    /**
     * Kept as a String, so any comparison must use a string value rather than the number.
     */
    const val SUCCESS: String = "10000"

    @JvmField
    var WxPay_appId: String = ""

    /**
     * Payment type tags. Each value is its constant name in lower case, and the two differ so
     * balance and WeChat payment can be told apart.
     */
    const val TYPE_BALANCE_PAY: String = "type_balance_pay" // 余额支付

    const val TYPE_WX_PAY: String = "type_wx_pay" // 微信支付
}
