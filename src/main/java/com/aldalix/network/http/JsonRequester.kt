/*
 * Runs a Requester and parses its raw reply as UTF-8 JSON, exposing the result as the job output
 * named json. Rejections and fatal errors from the inner request are both passed on as fatal, so
 * callers see either resolve or fatal from this job.
 */
package com.aldalix.network.http

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.aldalix.base.Job
import com.aldalix.classextend.toArray
import com.aldalix.classextend.toObject

class JsonRequester : Job<JsonRequester>() {
    private val requester = Requester()
    var jEle: JsonElement?
        get() = getOutput<JsonElement>("json")
        private set(v) { setOutput("json",v) }
    val jObj get() = jEle.toObject()
    val jArr get() = jEle.toArray()
    var config: RequestConfig
        get() = requester.config
        set(v){ requester.config = v }
    override fun cancel(){
        requester.cancel()
    }
    override fun start(){
        // Cancels any run in flight before reattaching the listener, so restarting reuses the same
        // Requester.
        cancel()
        requester.setListener(listener)
        requester.start()
    }
    private val listener = object: Job.Listener<Requester>(){
        override fun onJobResolved(){
            try{
                jEle = JsonParser.parseString(requester.reply.toString(Charsets.UTF_8))
                resolve()
            }catch(e: JsonSyntaxException){
                jEle = null
                fatal(-3,e)
            }
        }
        override fun onJobRejected(code: Int,msg: String){ fatal(code,Exception(msg)) }
        override fun onJobFatal(code: Int,err: Exception){ fatal(code,err) }
    }
}
