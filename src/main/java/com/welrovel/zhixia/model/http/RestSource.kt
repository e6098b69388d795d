/*
 * Wraps Fuel GET, form POST and multipart upload calls against one shared base path and turns each
 * string response into a callback. Each response is first read for its status code. On
 * Constants.SUCCESS the whole body is deserialized as the caller's type T and passed to onSuccess.
 * Otherwise onFailed receives the server's msg, a fixed data-error text, or the transport error
 * message. Base path and proxy are set on the FuelManager singleton when the object is first used,
 * so they apply to all three methods.
 */
package com.welrovel.zhixia.model.http

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpUpload
import com.github.kittinunf.result.Result
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.utils.GsonUtil
import java.io.File
import java.net.Proxy

object RestSource {

    init {
        // The system property "zhixia.api" overrides the base path; relative paths given to the
        // methods below resolve against it.
        FuelManager.instance.basePath = System.getProperty("zhixia.api", "https://api.example/")
        // Requests go direct and ignore any system proxy.
        FuelManager.instance.proxy = Proxy.NO_PROXY
    }


    /**
     * Must be inline with reified T so that T::class.java is available; the callbacks are noinline
     * because the asynchronous response lambda captures them.
     */
    inline fun <reified T> httpPost(path: String,
                                    noinline onSuccess: ((T) -> Unit),
                                    noinline onFailed: (String) -> Unit,
                                    parameters: List<Pair<String, Any?>>? = null) {
        path.httpPost(parameters).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.value
                    // runCatching turns a body that cannot be parsed into null instead of an
                    // exception, so malformed JSON goes to the failure branch.
                    if (Constants.SUCCESS == runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull()) {
                        // The body is parsed a second time, now as the full T.
                        onSuccess.invoke(GsonUtil.instance.fromJson(data, T::class.java))
                    } else {
                        try {
                            // The server's msg is used when the body has the CodeAndMsgBean shape;
                            // if parsing throws, a fixed data-error text is sent instead.
                            onFailed.invoke(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                        } catch (e: Exception) {
                            onFailed.invoke("数据异常")
                        }
                    }
                }
                is Result.Failure -> onFailed.invoke(result.error.message ?: "网络连接错误")
            }
        }
    }

    inline fun <reified T> httpFile(path: String,
                                    noinline onSuccess: ((T) -> Unit),
                                    noinline onFailed: (String) -> Unit,
                                    parameters: List<Pair<String, Any?>>? = null,
                                    file:File) {
        // Sends a multipart request: the parameters go as form fields and the file goes under the
        // part name "img". The response is then handled as in httpPost.
        path.httpUpload(parameters).add(FileDataPart(file, name = "img")).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.value
                    if (Constants.SUCCESS == runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull()) {
                        onSuccess.invoke(GsonUtil.instance.fromJson(data, T::class.java))
                    } else {
                        try {
                            onFailed.invoke(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                        } catch (e: Exception) {
                            onFailed.invoke("数据异常")
                        }
                    }
                }
                is Result.Failure -> onFailed.invoke(result.error.message ?: "网络连接错误")
            }
        }
    }

    inline fun <reified T> httpGet(path: String,
                                   noinline onSuccess: ((T) -> Unit),
                                   noinline onFailed: (String) -> Unit,
                                   parameters: List<Pair<String, Any?>>? = null) {
        // Same handling as httpPost, but Fuel adds the parameters to the URL query string.
        path.httpGet(parameters).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.value
                    if (Constants.SUCCESS == runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull()) {
                        onSuccess.invoke(GsonUtil.instance.fromJson(data, T::class.java))
                    } else {
                        try {
                            onFailed.invoke(GsonUtil.instance.fromJson(data, CodeAndMsgBean::class.java).msg)
                        } catch (e: Exception) {
                            onFailed.invoke("数据异常")
                        }
                    }
                }
                is Result.Failure -> onFailed.invoke(result.error.message ?: "网络连接错误")
            }
        }
    }
}
