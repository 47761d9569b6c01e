/*
 * Wraps a WebView to set its settings, install its WebViewClient and WebChromeClient, and send
 * their callbacks to handlers set through chainable setters. Each event kind has at most one
 * persistent handler, which each new set replaces. Page start, page finish and error also keep
 * lists of one-shot handlers that run after the persistent one and are discarded once the event
 * fires. Scripts given to runJs are queued until a page-finished flag and a caller-controlled flag
 * are both true, then evaluated in order. Page scripts call back through a bridge object, and
 * those calls are forwarded to the onCallUI handler on the Activity's UI thread.
 */
package com.aldalix.utils

import android.app.Activity
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.aldalix.activity.BaseActivity

/**
 * WebView Reactor
 *
 * 特点:
 * - JS - Native 的事件监听和分发
 * - 出错处理
 * - 监听者不一定需要注销
 */
class WebViewReactor(val webView: WebView) {
    /**
     * Persistent page-start handler; null means nothing runs besides the one-shot list.
     */
    private var _onPageStarted: ((wv: WebViewReactor, view: WebView?, url: String?, favicon: Bitmap?) -> Unit)? =
        null

    /**
     * One-shot handlers run in insertion order on the next page start of any view using this
     * client, after which the list is replaced with an empty one.
     */
    private var _oncePageStarted: MutableList<(wv: WebViewReactor, view: WebView?, url: String?, favicon: Bitmap?) -> Unit> =
        mutableListOf<(wv: WebViewReactor, view: WebView?, url: String?, favicon: Bitmap?) -> Unit>()

    private var _onPageFinished: ((wv: WebViewReactor, view: WebView?, url: String?) -> Unit)? = null

    private var _oncePageFinished: MutableList<(wv: WebViewReactor, view: WebView?, url: String?) -> Unit> =
        mutableListOf<(wv: WebViewReactor, view: WebView?, url: String?) -> Unit>()

    private var _onError: ((wv: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit)? =
        null

    private var _onceError: MutableList<(wv: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit> =
        mutableListOf<(wv: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit>()

    /**
     * The default returns false, so the client falls through to the superclass decision unless a
     * handler claims the URL.
     */
    private var _shouldOverrideUrlLoading: (wv: WebViewReactor, view: WebView?, request: WebResourceRequest?) -> Boolean =
        { _, _, _ -> false }

    private var _onShowCustomView: (view: View?) -> Unit = {}

    private var _onHideCustomView: () -> Unit = {}

    private var _onReceivedTitle: ((wv: WebViewReactor, view: WebView?, title: String?) -> Unit) =
        { _, _, _ -> }

    /**
     * Starts true, so only page readiness gates runJs until a caller turns it off through
     * setIsUserJsReady.
     */
    private var _isUserJsReady = true

    /**
     * Set false on each page start of the wrapped view and true on its page finish; while false,
     * runJs queues scripts.
     */
    private var _isJsReady = false

    /**
     * Queued scripts paired with optional result callbacks, kept in call order.
     */
    private val _jss: MutableList<Pair<String, ValueCallback<String>?>> = mutableListOf()

    private var _onCallUI: ((wv: WebViewReactor, what: String, data: String) -> Unit)? = null

    /**
     * Returning true tells the chrome client the window request is handled, and the superclass is
     * skipped.
     */
    private var _onCreateWindow: (
        (wv: WebViewReactor, view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?) -> Boolean
    ) = { _, _, _, _, _ -> false }

    private var _onCloseWindow: ((wv: WebViewReactor, view: WebView?) -> Boolean) = { _, _ -> false }

    /**
     * Gives the anonymous client and bridge objects the outer instance, so handlers receive the
     * reactor rather than the inner object.
     */
    private fun getSelf(): WebViewReactor {
        return this@WebViewReactor
    }

    fun onPageStarted(func: (wv: WebViewReactor, view: WebView?, url: String?, favicon: Bitmap?) -> Unit): WebViewReactor {
        this._onPageStarted = func
        return getSelf()
    }

    fun oncePageStarted(func: (wv: WebViewReactor, view: WebView?, url: String?, favicon: Bitmap?) -> Unit): WebViewReactor {
        _oncePageStarted.add(func)
        return getSelf()
    }

    fun onPageFinished(func: (wv: WebViewReactor, view: WebView?, url: String?) -> Unit): WebViewReactor {
        this._onPageFinished = func
        return getSelf()
    }

    fun oncePageFinished(func: (wv: WebViewReactor, view: WebView?, url: String?) -> Unit): WebViewReactor {
        _oncePageFinished.add(func)
        return getSelf()
    }

    /**
     * Matching uses lambda equality, which is reference identity, so only the exact instance
     * passed to oncePageFinished is removed.
     */
    fun removeOncePageFinished(func: (wv: WebViewReactor, view: WebView?, url: String?) -> Unit): WebViewReactor {
        _oncePageFinished.remove(func)
        return getSelf()
    }

    fun onError(func: (wv: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit): WebViewReactor {
        this._onError = func
        return getSelf()
    }

    fun onceError(func: (wv: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit): WebViewReactor {
        _onceError.add(func)
        return getSelf()
    }

    fun removeOnceError(func: (wv: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit): WebViewReactor {
        _onceError.remove(func)
        return getSelf()
    }

    fun onCallUI(func: (wv: WebViewReactor, what: String, data: String) -> Unit): WebViewReactor {
        this._onCallUI = func
        return getSelf()
    }

    fun onCloseWindow(func: (wv: WebViewReactor, view: WebView?) -> Boolean): WebViewReactor {
        this._onCloseWindow = func
        return getSelf()
    }

    /**
     * Turning the flag on flushes the queue only if the page has also finished. Turning it off
     * makes later runJs calls queue again and leaves already queued scripts in place.
     */
    fun setIsUserJsReady(v: Boolean) {
        this._isUserJsReady = v
        if (this._isUserJsReady && this._isJsReady) {
            this.flushJss()
        }
    }

    fun onShowCustomView(v: (view: View?) -> Unit): WebViewReactor {
        _onShowCustomView = v
        return getSelf()
    }

    fun onHideCustomView(v: () -> Unit): WebViewReactor {
        _onHideCustomView = v
        return getSelf()
    }

    fun onReceivedTitle(v: (wv: WebViewReactor, view: WebView?, title: String?) -> Unit): WebViewReactor {
        _onReceivedTitle = v
        return getSelf()
    }

    /**
     * For example, a call made between page start and page finish stores the script with cb, and
     * it runs when onPageFinished flushes. Once both flags are true, the script is evaluated at
     * once and its result string goes to cb if given.
     */
    fun runJs(js: String, cb: ValueCallback<String>? = null): Unit {
        if (!_isJsReady || !_isUserJsReady) {
            _jss.add(Pair(js, cb))
            return
        }
        webView.evaluateJavascript(js) { result -> cb?.onReceiveValue(result) }
    }

    /**
     * Queued scripts are dropped without being evaluated, and their callbacks are never called.
     */
    fun clearJss(): Unit {
        _jss.clear()
    }

    /**
     * Evaluation is asynchronous, so callbacks fire later. The list is cleared after the loop so
     * no flushed script runs twice.
     */
    private fun flushJss(): Unit {
        _jss.forEach { i -> webView.evaluateJavascript(i.first) { result -> i.second?.onReceiveValue(result) } }
        _jss.clear()
    }

    fun shouldOverrideUrlLoading(func: (wv: WebViewReactor, view: WebView?, request: WebResourceRequest?) -> Boolean): WebViewReactor {
        this._shouldOverrideUrlLoading = func
        return getSelf()
    }

    // The view's context is expected to be a MutableContextWrapper around the hosting Activity
    fun getActivity(view: View?): Activity? {
        // Returns null when the view is null, its context is not a MutableContextWrapper, or the
        // wrapped context is not an Activity.
        return (((view?.context) as? MutableContextWrapper)?.baseContext) as? Activity
    }

    fun getBaseActivity(view: View?): BaseActivity? {
        return (getActivity(view) as? BaseActivity)
    }

    fun getActivity(): Activity? {
        return getActivity(this.webView)
    }

    /**
     * Calls the superclass first, then the persistent handler, then the one-shot list, for every
     * view that reports to it.
     */
    private val _webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            _onPageStarted?.invoke(getSelf(), view, url, favicon)
            _oncePageStarted.forEach { f -> f.invoke(getSelf(), view, url, favicon) }
            _oncePageStarted = mutableListOf()
            // Only the wrapped view resets readiness, so events from another WebView using this
            // client leave the queue alone.
            if (view == webView) _isJsReady = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            _onPageFinished?.invoke(getSelf(), view, url)
            _oncePageFinished.forEach { f -> f.invoke(getSelf(), view, url) }
            // The one-shot handlers run before the ready flag is set, so runJs calls made inside
            // them are still queued and then flushed just below.
            _oncePageFinished = mutableListOf()
            if (view == webView) {
                _isJsReady = true
                // If the caller flag is off, the queue waits for setIsUserJsReady(true).
                if (_isUserJsReady && _isJsReady) this@WebViewReactor.flushJss()
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            _onError?.invoke(getSelf(), view, request, error)
            _onceError.forEach { f -> f.invoke(getSelf(), view, request, error) }
            // One-shot error handlers are cleared on the first reported error, whichever request
            // caused it.
            _onceError = mutableListOf()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // When the handler returns true, the superclass is not consulted.
            return _shouldOverrideUrlLoading(getSelf(), view, request) || super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * JavascriptInterface methods are invoked on a WebView background thread, which is why the
     * handler is posted to the UI thread.
     */
    private val _jsInterface = object {
        @Suppress("unused")
        @JavascriptInterface
        fun callNative(what: String, data: String) {
            // The call is dropped silently when no Activity is found the way getActivity expects,
            // or when that Activity is finishing, so the page gets no reply.
            val act = getActivity() ?: return
            if (act.isFinishing) return
            act.runOnUiThread { _onCallUI?.invoke(getSelf(), what, data) }
        }
    }

    init {
        // settings
        webView.settings.also { w ->
            w.javaScriptEnabled = true
            w.setAppCacheEnabled(true)
            w.setCacheMode(WebSettings.LOAD_DEFAULT)
            w.javaScriptCanOpenWindowsAutomatically = true
            w.mediaPlaybackRequiresUserGesture = false
            w.allowFileAccess = true
            w.domStorageEnabled = true
            w.databaseEnabled = true
        }

        // client
        webView.webViewClient = _webViewClient
        // Chrome events go to the stored handlers. Permission and file-chooser requests are
        // decided here directly.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                // Only pages of the app's own local server get camera and microphone.
                if (request.origin?.host == "localhost") request.grant(request.resources) else request.deny()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val type = fileChooserParams?.acceptTypes?.firstOrNull { t ->
                    t == "image/*" || t == "image/png" || t == "image/jpeg"
                }
                if (type != null) {
                    val act = getBaseActivity(webView)
                    if (act != null) {
                        // Returning true commits to answering filePathCallback. The success
                        // callback passes the single picked URI, and the other passes null, which
                        // WebView treats as a cancelled chooser.
                        act.getPicture(
                            { uri -> filePathCallback?.onReceiveValue(arrayOf(uri)) },
                            { filePathCallback?.onReceiveValue(null) }
                        )
                        return true
                    }
                }
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                _onShowCustomView(view)
            }

            @Deprecated("Deprecated in Java")
            override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
                // This legacy overload skips the superclass and forces the custom view visible
                // before handing it over.
                view?.visibility = View.VISIBLE
                _onShowCustomView(view)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                _onHideCustomView()
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                if (_onCreateWindow(getSelf(), view, isDialog, isUserGesture, resultMsg)) return true
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            // A handler returning true skips the superclass close handling.
            override fun onCloseWindow(view: WebView?) {
                if (_onCloseWindow(getSelf(), view)) return
                super.onCloseWindow(view)
            }

            // The superclass is not called here, and the default handler does nothing with the
            // title.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                _onReceivedTitle(getSelf(), view, title)
            }
        }

        // Registering the same object under both names lets pages call callNative through either
        // window.Android or window.android.
        webView.addJavascriptInterface(_jsInterface, "Android")
        webView.addJavascriptInterface(_jsInterface, "android")
    }
}
