/*
 * Holds everything needed to describe one HTTP request and gives it a value identity. Equals,
 * hashCode and the MD5 digest all derive from toString, which renders method, url, params,
 * headers, timeouts and body. The Content-Type header lives in the headers map and is set by the
 * JSON body helpers.
 */
package com.aldalix.network.http

import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest

class RequestConfig {
    var method: String = "GET"
    var url: String = ""
    var params = mutableMapOf<String,Any?>()
    /**
     * Appends params URL-encoded, using & when the url already holds a question mark; each pair
     * ends with & and the last is trimmed, so url /api with params a=1 and b=null gives
     * /api?a=1&b=null.
     */
    val fullUrl: String get(){
        var result = url
        if(params.isNotEmpty()) {
            result += if(-1 == result.indexOf("?")) '?' else '&'
            for((k,v) in params) {
                result += "${Uri.encode(k)}=${Uri.encode(v?.toString() ?: "null")}&"
            }
            result = result.substring(0, result.length - 1)
        }
        return result
    }
    var contentType: String
        get() = headers["Content-Type"] ?: ""
        set(v){ headers["Content-Type"] = v }
    var headers = mutableMapOf<String,String>()
    var connectTimeout: Int = 15000
    var readTimeout: Int = 15000
    var data = ByteArray(0)
    fun setJsonObject(jObj: JsonObject){
        contentType = "application/json;charset=UTF-8"
        data = jObj.toString().toByteArray(Charsets.UTF_8)
    }
    fun setJsonArray(jArr: JsonArray){
        contentType = "application/json;charset=UTF-8"
        data = jArr.toString().toByteArray(Charsets.UTF_8)
    }
    fun toMD5(): ByteArray{
        return MessageDigest.getInstance("MD5").digest(toString().toByteArray(Charsets.UTF_8))
    }
    fun toMD5String(): String{
        return toMD5().joinToString("") { "%02x".format(it) }
    }

    private fun paramsToString(): String{
        var result = "{"
        for((k,v) in params) {
            result += "$k=$v,"
        }
        result = result.removeSuffix(",")
        result += "}"
        return result
    }

    private fun headersToString(): String{
        var result = "{"
        for((k,v) in headers) {
            result += "$k=$v,"
        }
        result = result.removeSuffix(",")
        result += "}"
        return result
    }

    override fun hashCode(): Int{
        return toString().hashCode()
    }

    /**
     * Maps render in iteration order, which for mutableMapOf is insertion order, so configs with
     * the same entries added in a different order compare unequal; mutating a config also changes
     * its hash.
     */
    override fun equals(other: Any?): Boolean{
        return other is RequestConfig && other.toString() == toString()
    }
    override fun toString(): String{
        return "RequestConfig{method=$method,url=$url,params=${paramsToString()},headers=${headersToString()},connectTimeout=$connectTimeout,readTimeout=$readTimeout,data=${String(data,Charsets.UTF_8)}}"
    }
}
