/*
 * Adapts XUpdate's IUpdateHttpService to OkHttp. GET parameters go into the query string and POST
 * parameters into a form body, and both requests then pass through one shared enqueue path that
 * turns the OkHttp response into the XUpdate callback.
 */
package com.aldalix.xnzx.OkHttpUtil

import com.xuexiang.xupdate.IUpdateHttpService
import com.zhy.http.okhttp.OkHttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * XUpdate的网络请求实现，使用OkHttpUtils中配置的OkHttpClient，在后台线程请求并回调结果
 */
class OKHttpUpdateHttpService : IUpdateHttpService {
    override fun asyncGet(url: String, params: Map<String, Any>, callBack: IUpdateHttpService.Callback) {
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            // Each value is sent through toString, so a nested list or map is sent as its string
            // form.
            params.forEach { (key, value) -> addQueryParameter(key, value.toString()) }
        }.build()
        enqueue(Request.Builder().url(httpUrl).build(), callBack)
    }

    override fun asyncPost(url: String, params: Map<String, Any>, callBack: IUpdateHttpService.Callback) {
        val body = FormBody.Builder().apply {
            params.forEach { (key, value) -> add(key, value.toString()) }
        }.build()
        enqueue(Request.Builder().url(url).post(body).build(), callBack)
    }

    private fun enqueue(request: Request, callBack: IUpdateHttpService.Callback) {
        OkHttpUtils.getInstance().okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callBack.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on both branches. A successful response with no body
                // reports an empty string, and any other status becomes an IOException that
                // carries the code and the URL.
                response.use {
                    if (it.isSuccessful) callBack.onSuccess(it.body?.string() ?: "")
                    else callBack.onError(IOException("HTTP ${it.code} ${request.url}"))
                }
            }
        })
    }
}
