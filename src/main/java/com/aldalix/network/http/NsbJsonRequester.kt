/*
 * Runs a JsonRequester and unwraps a response envelope holding code, msg and data fields. Code 0
 * or 200 resolves and stores data in one typed output chosen by its JSON type. Any other code
 * rejects with that code and message. A reply that is not an object, or whose code is not an
 * integer, fails with -5. Outputs are cleared at each start, so values from an earlier run never
 * leak into getters, which fall back to defaults.
 */
package com.aldalix.network.http

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.aldalix.base.Job
import com.aldalix.classextend.getString

class NsbJsonRequester : Job<NsbJsonRequester>() {
    private val requester = JsonRequester()
    var config: RequestConfig
        get() = requester.config
        set(v){ requester.config = v }
    var code: Int
        get() = getOutputOr<Number>("code", -5).toInt()
        private set(v){ setOutput("code",v) }
    var msg: String
        get() = getOutputOr("msg", "")
        private set(v){ setOutput("msg",v) }
    var jObj: JsonObject
        get() = getOutputOr("jObj",JsonObject())
        private set(v){ setOutput("jObj",v) }
    var jArr: JsonArray
        get() = getOutputOr("jArr",JsonArray())
        private set(v){ setOutput("jArr",v) }
    var jString: String
        get() = getOutputOr("jString", "")
        private set(v){ setOutput("jString",v) }
    var jNumber: Double
        get() = getOutputOr<Number>("jNumber", 0.0).toDouble()
        private set(v){ setOutput("jNumber",v) }
    var jBoolean: Boolean
        get() = getOutputOr("jBoolean",false)
        private set(v){ setOutput("jBoolean",v) }
    override fun cancel(){
        requester.cancel()
    }
    override fun start(){
        cancel()
        clearOutputs()
        requester.setListener(listener)
        requester.start()
    }
    private val listener = object: Job.Listener<JsonRequester>(){
        override fun onJobResolved(){
            val obj = try{
                requester.jObj
            } catch(e: Exception) {
                fatal(-5, e)
                return
            }
            val code = try{
                obj["code"].asInt
            } catch(e: Exception) {
                fatal(-5, e)
                return
            }
            val msg = obj.getString("msg")
            // Code and msg are stored before the check, so they stay readable after a rejection as
            // well.
            this@NsbJsonRequester.code = code
            this@NsbJsonRequester.msg = msg
            if (code != 0 && 200 != code) {
                reject(code, msg)
                return
            }
            val dataEle = obj["data"]
            // Only the branch matching the type of data writes an output; absent or JSON null data
            // sets none, leaving every data getter at its default. Example: data [1,2] fills jArr
            // while jObj stays an empty JsonObject.
            when(dataEle){
                is JsonArray -> jArr = dataEle
                is JsonObject -> jObj = dataEle
                is JsonPrimitive -> {
                    if(dataEle.isString) jString = dataEle.asString
                    else if(dataEle.isNumber) jNumber = dataEle.asDouble
                    else if(dataEle.isBoolean) jBoolean = dataEle.asBoolean
                }
            }
            resolve()
        }

        override fun onJobRejected(code: Int, msg: String){ fatal(code, Exception(msg)) }

        override fun onJobFatal(code: Int, err: Exception){ fatal(code, err) }
    }
}
