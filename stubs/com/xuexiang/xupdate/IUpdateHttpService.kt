// Stand-in for the XUpdate library (com.github.xuexiangjys:XUpdate, not served by the registry
// here): the HTTP service that XUpdate.update() sends its version check through.
package com.xuexiang.xupdate

interface IUpdateHttpService {
    fun asyncGet(url: String, params: Map<String, Any>, callBack: Callback)

    fun asyncPost(url: String, params: Map<String, Any>, callBack: Callback)

    interface Callback {
        fun onSuccess(result: String)

        fun onError(error: Throwable)
    }
}
