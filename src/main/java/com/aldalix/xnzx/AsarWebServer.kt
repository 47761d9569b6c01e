/*
 * HTTP server that answers every GET request with a file read from an Asar archive. Callers chain
 * setPort and setRequireUserAgent, then call start, which binds and returns the port; the request
 * handler is built lazily on the first start or stop. Each request passes a user-agent check, then
 * its path is looked up in the archive, falling back to "index.html" so unknown routes load the
 * single page, and the file is sent with a MIME type guessed from its extension.
 */
package com.aldalix.xnzx

import android.util.Log
import android.webkit.MimeTypeMap
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse

const val Tag = "[AsarWebServer]"

class AsarWebServer(private val _asar: Asar) {
    private var _requireUserAgent: String? = null
    private var _port = 0

    val port: Int
        get() = _port

    fun setRequireUserAgent(value: String): AsarWebServer {
        _requireUserAgent = value
        return this
    }

    fun setPort(port: Int): AsarWebServer {
        this._port = port
        return this
    }

    /**
     * Returns the port bound. If listening on a fixed port fails, the call tries again with port
     * 0, so the system chooses the port; a failure on port 0 is thrown.
     */
    fun start(): Int {
        try {
            // With saved port 8080 in use, listen throws, _port becomes 0 and the recursive call
            // binds a system port, so there are at most two attempts.
            _port = _server.listen(_port).localPort                   // 启动Server
            Log.d("[LocalWebServer]start", "服务启动！端口" + _port)
            return _port
        } catch (e: Exception) {
            Log.d("[LocalWebServer]start", "服务无法启动！无法监听端口" + _port)

            // 不能监听上次端口时，用系统端口（0）重试一下
            if (_port != 0) {
                Log.d("[LocalWebServer]start", "重试启动服务，这次端口由系统分配")
                _port = 0
            } else {
                throw e
            }
        }

        // 在本地或局域网地址均无法访问的环境，端口0也失败时启动server抛异常
        return start()
    }

    fun stop() {
        _server.stop()
    }

    private val _server: AsyncHttpServer by lazy {
        AsyncHttpServer().apply {
            get("/(.*?)") {request, response ->
                _requireUserAgent?.let {
                    // Only the first user-agent value is checked, and only for containing the
                    // token as a substring; a missing header or a mismatch gets 404 with a short
                    // body before any file lookup.
                    var headerUserAgent: MutableList<String>? = request.headers.multiMap.get("user-agent")
                    if (headerUserAgent == null || headerUserAgent.size == 0) {
                        response.code(404)
                        response.send("拒绝访问")
                        return@get
                    }

                    var userAgent = headerUserAgent.get(0)
                    if (!userAgent.contains(it)) {
                        response.code(404)
                        response.send("拒绝访问")
                        return@get
                    }

                }

                var path = request.path
                // Paths go to the archive exactly as received, leading slash included.
                if (!isFileExists(path)) {
                    path = "index.html"
                }

                if (!isFileExists(path)) {
                    send404(request, response)
                    return@get
                }

                sendFile(path, request, response)
            }
        }
    }

    private fun send404(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
        response.code(404)
        response.send("<h1>发生了预料之外的事故</h1><h2>没有找到对应文件，请求路径: ${request.path}</h2>")
    }

    private fun send500(
        request: AsyncHttpServerRequest,
        response: AsyncHttpServerResponse,
        e: Exception
    ) {
        response.code(500)
        response.send("<h1>发生了预料之外的事故</h1><h2>请求路径: ${request.path}</h2><div>${e.message}</div><div>${e.stackTraceToString()}</div>")
    }

    private fun sendFile(
        filePath: String,
        request: AsyncHttpServerRequest,
        response: AsyncHttpServerResponse
    ) {
        try {
            // getMimeTypeFromExtension gives null for an extension it does not know.
            val extensionName = MimeTypeMap.getFileExtensionFromUrl(filePath)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionName)

            response.send(mimeType, _asar.read(filePath))
        } catch (e: Exception) {
            // Any exception while reading becomes a 500 page carrying the message and stack trace.
            e.printStackTrace()
            send500(request, response, e)
        }
    }

    private fun isFileExists(filePath: String): Boolean {
        return _asar.isFile(filePath)
    }
}
