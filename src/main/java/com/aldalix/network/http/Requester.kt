/*
 * Runs one HTTP request at a time on an AsyncTask and reports the outcome through Job's outputs
 * and its resolve, reject and fatal calls. The caller sets config, then start() drops any running
 * Task, makes a fresh one and executes it with that config. The background step resets the
 * outputs, sends the request and stores code and headers; onPostExecute stores the body as reply
 * and picks the outcome from code and error.
 */
package com.aldalix.network.http

import android.os.AsyncTask
import com.aldalix.base.Job
import com.aldalix.utils.LogWrapper
import java.net.HttpURLConnection
import java.net.URL

class Requester: Job<Requester>() {
    companion object {
        const val Tag = "NsbHttpRequest"
        /**
         * Shared by every Requester and disabled here, so both log builders return at once unless
         * it is enabled elsewhere.
         */
        val Log = LogWrapper().apply { enabled = false }
        /**
         * Shared counter used only to number tasks in the logs; each new Task takes the next
         * value, so the first one ever built gets 2.
         */
        var LastTaskId = 1
    }

    /**
     * An AsyncTask can be executed only once, so cancel() always swaps in a new, unstarted Task.
     */
    private var task = Task(this)

    var config: RequestConfig
        get() {
            return getInputOr("config", RequestConfig())
        }
        set(value) {
            setInput("config", value)
        }
    var headers: Map<String, List<String>>
        get() {
            return getOutputOr("headers", mapOf<String, List<String>>())
        }
        private set(value) {
            setOutput("headers", value)
        }
    var error: Exception?
        get() {
            return getOutput("error")
        }
        private set(value) {
            setOutput("error", value)
        }
    var code: Int
        get() {
            // Reads -1 only when no code was stored; init and every run set -2 until a response
            // code arrives.
            return getOutputOr("code", -1)
        }
        private set(value) {
            setOutput("code", value)
        }
    var reply: ByteArray
        get() {
            return getOutputOr("reply", ByteArray(0))
        }
        private set(value) {
            setOutput("reply", value)
        }

    init {
        config = RequestConfig()
        code = -2
        reply = ByteArray(0)
    }

    /**
     * Cancels the held Task, interrupting it if it is running, then replaces it, so a late result
     * from the old Task no longer matches task and is not published.
     */
    override fun cancel() {
        task.cancel(true)
        task = Task(this)
    }

    override fun start() {
        cancel()
        task.execute(config)
    }

    private class Task(owner: Requester): AsyncTask<RequestConfig, Int, ByteArray>() {
        private val taskId: Int
        /**
         * Back-reference through which the background step and onPostExecute write the Requester's
         * outputs.
         */
        var owner = owner

        init {
            LastTaskId += 1
            taskId = LastTaskId
        }

        /**
         * Builds the text only when Log is enabled; the body is decoded with the platform default
         * charset.
         */
        private fun makeStartLog(config: RequestConfig) {
            if (!Log.enabled) {
                return
            }
            var text = ""
            text += "\n[Start]"
            text += "\nid: " + taskId
            text += "\nmethod: " + config.method
            text += "\nurl: " + config.url
            text += "\nfull url: " + config.fullUrl
            if (!config.params.isEmpty()) {
                text += "\nparams:{ "
                for (it in config.params) {
                    text += it.key + ": " + it.value + " "
                }
                text += "}"
            }
            if (!config.headers.isEmpty()) {
                text += "\nheaders:{ "
                for (it in config.headers) {
                    text += it.key + ": " + it.value + " "
                }
                text += "}"
            }
            if (!config.data.isEmpty()) {
                text += "\nsend data:" + String(config.data)
            }
            Log.d(Tag, text)
        }

        private fun makeFinishLog(result: ByteArray) {
            if (!Log.enabled) {
                return
            }
            var text = ""
            text += "[Finish]"
            text += "\nid: " + taskId
            text += "\n" + String(result)
            Log.d(Tag, text)
        }

        override fun doInBackground(vararg configs: RequestConfig): ByteArray {
            // Runs after any replaced task's doInBackground (execute() runs tasks one at a time),
            // so no error, code or headers of an earlier run are left for this one.
            owner.error = null
            owner.code = -2
            owner.headers = mapOf()
            // An empty configs array throws here, which is recorded as error, and an empty reply
            // is returned.
            val config = try {
                configs[0]
            } catch (e: Exception) {
                owner.error = e
                return ByteArray(0)
            }
            makeStartLog(config)

            var result = ByteArray(0)
            try {
                val connection = URL(config.fullUrl).openConnection() as HttpURLConnection
                for ((key, value) in config.headers) {
                    connection.setRequestProperty(key, value)
                }
                connection.requestMethod = config.method
                // Zero or negative timeouts leave the connection's own defaults in place.
                if (config.connectTimeout > 0) {
                    connection.connectTimeout = config.connectTimeout
                }
                if (config.readTimeout > 0) {
                    connection.readTimeout = config.readTimeout
                }
                if (!config.data.isEmpty()) {
                    connection.doOutput = true
                    connection.outputStream.write(config.data)
                    connection.outputStream.flush()
                    connection.outputStream.close()
                }

                owner.code = connection.responseCode
                owner.headers = connection.headerFields

                // A 2xx body comes from inputStream and every other code's body from errorStream;
                // for example, a 404 reads the error body.
                result = if (owner.code in 200 until 300) {
                    connection.inputStream.readBytes()
                } else {
                    connection.errorStream.readBytes()
                }
            } catch (e: Exception) {
                // Any failure, from URL parsing to reading, is kept as error, and result stays
                // empty; code keeps -2 if it failed before a response code arrived.
                owner.error = e
            }

            return result
        }

        override fun onPostExecute(result: ByteArray) {
            makeFinishLog(result)
            // results of tasks replaced by cancel() are dropped
            if (owner.task != this) {
                return
            }
            owner.reply = result

            // For example, a 204 resolves, a 500 read without exception rejects with its body
            // text, and a failed connect goes to fatal with code -2.
            if (owner.code in 200 until 300) {
                owner.resolve()
            } else {
                if (owner.error != null) {
                    owner.fatal(owner.code, owner.error!!)
                } else {
                    owner.reject(owner.code, String(owner.reply))
                }
            }
        }
    }
}
