/*
 * Posts a mail number to a logistics endpoint and reports the result through one of two callbacks:
 * a parsed DBLogisticsBean on success, or an error message. The endpoint comes from the system
 * property zhixia.logistics and falls back to a built-in default.
 */
package com.welrovel.zhixia.views.presenters

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.DBLogisticsBean
import com.welrovel.zhixia.utils.GsonUtil

class LogisticsPresenter {


    fun getLogisticsInfo(logisticsInfoSuccess: (DBLogisticsBean) -> Unit, error: (msg: String) -> Unit, mailNo: String) {
        System.getProperty("zhixia.logistics", "http://203.0.113.10:8088/mailNo").httpPost(listOf("mailNo" to mailNo)).responseString { _, _, result ->

            when (result) {
                is Result.Failure -> {
                    error.invoke(result.getException().message ?: "网络连接错误")
                }
                is Result.Success -> {
                    val data = result.get()
                    // A body that is not valid JSON gives null here instead of throwing, so it
                    // goes to the error branch below.
                    val codeBean = runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java) }.getOrNull()
                    if (codeBean?.code == Constants.SUCCESS) {
                        logisticsInfoSuccess.invoke(GsonUtil.instance.fromJson(data, DBLogisticsBean::class.java))
                    } else {
                        // A non-success code reports the server's msg, and if that parse also
                        // fails a generic data-error message is sent.
                        try {
                            val bean = GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java)
                            error.invoke(bean.msg)
                        } catch (e: Exception) {
                            error.invoke("数据异常")
                        }
                    }
                }
            }
        }
    }


}
