/*
 * Uploads a new portrait image as a multipart request that carries the stored user's username,
 * token and id, then reports the result through the success or failure callback. The response is
 * first read as a CodeBean and its code is checked against Constants.SUCCESS. Only after that is
 * it parsed in full as a CodeAndMsgBean, following the same flow as LogisticsPresenter.
 */
package com.welrovel.zhixia.views.presenters

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.httpUpload
import com.github.kittinunf.result.Result
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.utils.GsonUtil
import java.io.File

class PersonInfoPresenter {


    fun updatePortrait(updatePortraitSuccess: (CodeAndMsgBean) -> Unit, updatePortraitFailed: (msg: String) -> Unit, portraitFile: File) {

        // Form fields are read from the current PersonalInfoManger record when this method is
        // called.
        var details = ArrayList<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        details.add("username" to personalInfo.username)
        details.add("token" to personalInfo.token)
        details.add("id" to personalInfo.id)
        "interface.php/home/Personal/upditimg".httpUpload(details).add(FileDataPart(portraitFile, name = "img"))
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // If the exception has no message, a fixed network-error text is reported.
                        val ex = result.getException()
                        updatePortraitFailed.invoke(ex.message ?: "网络连接错误")
                    }
                    is Result.Success -> {
                        val data = result.get()
                        // JSON that cannot be parsed gives null and goes to the failure branch.
                        val codeBean = runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java) }.getOrNull()
                        if (codeBean?.code == Constants.SUCCESS) {
                            updatePortraitSuccess.invoke(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java))
                        } else {
                            try {
                                val bean = GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java)
                                updatePortraitFailed.invoke(bean.msg)
                            } catch (e: Exception) {
                                updatePortraitFailed.invoke("数据异常")
                            }
                        }
                    }
                }

            }
    }
}
