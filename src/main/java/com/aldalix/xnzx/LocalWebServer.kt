/*
 * HTTP server that answers every GET request with a file from the APK assets, under the subfolder
 * set by setPath. Callers chain setPort, setRequireUserAgent and setPath, then call start, which
 * binds and returns the port. A request passing the user-agent check has its path prefixed with
 * the subfolder, is checked level by level against the asset listing, falls back to the
 * subfolder's index.html, and is read whole into memory and sent with a MIME type guessed from its
 * extension.
 */
package com.aldalix.xnzx

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import android.webkit.MimeTypeMap
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse

class LocalWebServer(context: Context) {
    private val _assets: AssetManager = context.assets

    private var _requireUserAgent: String? = null
    /**
     * Request paths, which start with "/", are appended to this; a trailing slash here would leave
     * an empty segment for isFileExists, so no lookup would succeed.
     */
    private var _path: String = ""
    private var _port = 0

    val port: Int
        get() = _port

    fun setRequireUserAgent(value: String): LocalWebServer {
        _requireUserAgent = value
        return this
    }

    fun setPort(port: Int): LocalWebServer {
        this._port = port
        return this
    }

    fun setPath(path: String): LocalWebServer {
        _path = path
        return this
    }

    /**
     * Same start rules as AsarWebServer: a fixed port that fails is retried with 0; a failure on
     * port 0 is thrown.
     */
    fun start(): Int {
        try {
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
                    // As in AsarWebServer, only the first user-agent value must contain the token;
                    // otherwise 404.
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

                // With _path "web", "/js/a.js" becomes "web/js/a.js"; "/" becomes "web/", whose
                // empty last segment fails the check and falls back to "web/index.html".
                var fullfilePath: String = _path + request.path
                if (!isFileExists(fullfilePath)) {
                    fullfilePath = _path + "/index.html"
                }

                if (!isFileExists(fullfilePath)) {
                    send404(request, response)
                    return@get
                }

                sendFile(fullfilePath, request, response)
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
            val extensionName = MimeTypeMap.getFileExtensionFromUrl(filePath)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionName)

            // The buffer is sized by available() and filled by one read call; use closes the
            // stream even if reading throws.
            var buf = _assets.open(filePath).use { `is` ->
                ByteArray(`is`.available()).also { `is`.read(it) }
            }

            response.send(mimeType, buf)
        } catch (e: Exception) {
            // Open and read failures turn into a 500 page with the stack trace.
            e.printStackTrace()
            send500(request, response, e)
        }
    }

    // 逐级列出assets目录，确认路径上的每一级都存在
    private fun isFileExists(filePath: String): Boolean {
        // Walks the path one segment at a time: for "web/js/a.js" it needs "web" in list(""), "js"
        // in list("web") and "a.js" in list("web/js"). A failed list counts as absent. Directory
        // names pass too, since list returns both files and folders.
        var fileExists = true
        var fullFilePath = "";
        var pathFileNames = filePath.split('/')
        for (pathFileName in pathFileNames) {
            var keys: Array<String>?
            try {
                keys = _assets.list(fullFilePath)
            } catch (e: Exception) {
                keys = null
            }
            if(keys == null || keys.indexOf(pathFileName) < 0) {
                fileExists = false
                break;
            }
            if(fullFilePath.length == 0) {
                fullFilePath += pathFileName
            } else {
                fullFilePath += "/" + pathFileName
            }
        }

        return fileExists
    }
}
