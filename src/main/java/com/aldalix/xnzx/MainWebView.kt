/*
 * A WebView subclass that loads a page served on localhost at the app's local web port and handles
 * page events through a WebViewReactor that is built lazily. init() wipes web storage and cookies
 * when the port has changed, forces the reactor to attach, prefixes the user agent, then loads the
 * page. Page messages can start a microphone permission flow of dialogs. Two flags drive that
 * flow: one defers a request until a BaseActivity context is available, the other keeps one
 * request in progress at a time. Main-frame GET navigations to hosts other than localhost open in
 * WebViewActivity instead.
 */
package com.aldalix.xnzx

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.util.AttributeSet
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.google.gson.JsonParser
import com.aldalix.activity.BaseActivity
import com.aldalix.activity.WebViewActivity
import com.aldalix.base.IntervalLimited
import com.aldalix.classextend.showToast
import com.aldalix.classextend.toArray
import com.aldalix.classextend.toObject
import com.aldalix.permission.Mic
import com.aldalix.utils.WebViewReactor

class MainWebView : WebView {
    companion object {
        const val Tag = "[MainWebView]"
    }

    /**
     * Used only to wrap the WebViewActivity launch in shouldOverrideUrlLoading, and built with
     * 1000L.
     */
    private val intervalLimited by lazy { IntervalLimited(1000L) }

    /**
     * Being lazy, none of these callbacks is registered until reactor is first read, which init()
     * does; the custom-view handlers pass the fullscreen view to BaseActivity, or null to leave
     * fullscreen.
     */
    private val _reactor by lazy {
        WebViewReactor(this)
            .onShowCustomView {
                baseActivity?.setFullscreenView(it)
            }
            .onHideCustomView {
                baseActivity?.setFullscreenView(null)
            }
            .onPageStarted { _, _, url, _ ->
                Log.d(Tag, "onPageStarted: $url")
            }
            .onPageFinished { _, _, url ->
                Log.d(Tag, "onPageFinished: $url")
            }
            .onError { _, _, req, error ->
                Log.d(
                    Tag,
                    "onError: errorCode=${error?.errorCode} description=${error?.description} failingUrl=${req?.url}"
                )
            }
            .onCallUI { _, what, json ->
                Log.d(Tag, "onCallUI: what=$what data=$json")
                // Unknown message names fall through to the empty else, and requestPreferences
                // only logs.
                when (what) {
                    "need_audio_record" -> {
                        askForMicPermission()
                    }
                    "requestPreferences" -> {
                        Log.d(Tag, "requestPreferences")
                    }
                    "setPreferences" -> {
                        Log.d(Tag, "setPreferences $json")
                        // Malformed JSON from the page is caught and printed, so a bad message
                        // cannot throw out of the callback.
                        try {
                            JsonParser.parseString(json).toObject()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    "removePreferences" -> {
                        Log.d(Tag, "removePreferences $json")
                        try {
                            JsonParser.parseString(json).toArray()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else -> {}
                }
            }
            // non-local main-frame GET navigations are opened in a separate WebViewActivity
            .shouldOverrideUrlLoading { _, _, request ->
                val host = request?.url?.host
                // Returning false lets this WebView load the URL itself, while true cancels the
                // load. For example, a sub-frame request or a POST returns false, and a main-frame
                // GET to a host other than localhost returns true.
                when {
                    request == null -> false
                    host == null -> false
                    false == request.isForMainFrame -> false
                    "GET" != request.method -> false
                    else -> {
                        if (host == "localhost") {
                            false
                        } else {
                            // The load is cancelled with true even when the limiter or a missing
                            // activity means nothing is launched.
                            intervalLimited.start {
                                activity?.let {
                                    val intent = Intent(it, WebViewActivity::class.java)
                                    intent.putExtra("url", request.url.toString())
                                    it.startActivity(intent)
                                }
                            }
                            true
                        }
                    }
                }
            }
    }

    val reactor: WebViewReactor get() = _reactor

    private var _needMicOnAttached = false
    private var _isRequestingMicPermission = false

    /**
     * When the view was built with a MutableContextWrapper, its base context is used so the
     * BaseActivity and Activity casts below can match; if that base is null, the wrapper itself is
     * used.
     */
    private val ctx: Context
        get() {
            val ctx = context
            if (ctx is MutableContextWrapper) return ctx.baseContext ?: ctx
            return ctx
        }

    private val baseActivity: BaseActivity? get() = ctx as? BaseActivity
    private val activity: Activity? get() = ctx as? Activity
    /**
     * This is null unless the context resolves to an Activity whose application is App, and in
     * that case init() returns without loading anything.
     */
    private val app: App? get() = activity?.applicationContext as? App

    constructor (context: Context) : super(context)
    constructor (context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * This must be called explicitly, because nothing in the constructors loads a page or attaches
     * the reactor.
     */
    fun init() {
        val app = app ?: return
        val port = app.realLocalWebPort
        // When the port differs, all stored web data and cookies are removed before loading, and
        // flush() persists the cookie removal.
        if (app.hasLocalWebPortChanged) {
            Log.d(Tag, "本地端口变化，web缓存将被清除")
            WebStorage.getInstance().deleteAllData()
            CookieManager.getInstance().apply {
                removeSessionCookies(null)
                removeAllCookies(null)
                flush()
            }
        }
        // forces the lazy reactor to attach to this view
        reactor
        settings.userAgentString = app.randomUA + " " + settings.userAgentString
        val url = "http://localhost:$port"
        Log.d(Tag, "load url: $url")
        loadUrl(url)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A mic request that came in while no BaseActivity was available is replayed here once,
        // and the flag is cleared first so it is not repeated.
        if (_needMicOnAttached) {
            _needMicOnAttached = false
            askForMicPermission()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the flag on detach lets a later request show a dialog again, even if the
        // earlier dialog was never answered.
        _isRequestingMicPermission = false
    }

    /**
     * This returns without a dialog when the permission is already granted or a request is in
     * progress. Otherwise it marks a request in progress and shows a non-cancelable dialog. The
     * positive button goes to requestMicPermission and the negative one to
     * onUserRejectMicPermission, and the flag stays set until an outcome clears it.
     */
    private fun askForMicPermission() {
        val activity = baseActivity ?: run {
            _needMicOnAttached = true
            return
        }
        if (activity.permissions.mic.hasPermission()) return
        if (_isRequestingMicPermission) return
        _isRequestingMicPermission = true
        AlertDialog.Builder(activity).apply {
            setTitle("录音授权")
            setMessage("如需要使用录音作答功能，我们需要获取您设备的录音全选，若拒绝授权，录音作答功能将无法使用。")
            setPositiveButton("去授权") { _, _ ->
                requestMicPermission()
            }
            setNegativeButton("拒绝授权") { _, _ ->
                onUserRejectMicPermission()
            }
            setCancelable(false)
        }.create().show()
    }

    // Held once, so each request swaps these in instead of stacking another pair on the activity's
    // mic helper.
    private val onMicOk: (Mic) -> Unit = { _ ->
        baseActivity?.showToast("授权成功")
        _isRequestingMicPermission = false
    }
    /**
     * A non-permanent denial reopens the rejection dialog so the user can try again, while a
     * permanent one only shows a toast and ends the request.
     */
    private val onMicDenied: (Mic, Boolean) -> Unit = { _, isPermanentlyDenied ->
        if (false == isPermanentlyDenied) {
            onUserRejectMicPermission()
        } else {
            baseActivity?.showToast("您已拒绝我们的录音权限，录音作答功能将无法使用。")
            _isRequestingMicPermission = false
        }
    }

    /**
     * start() reports its outcome to onMicOk or onMicDenied, which are the only places besides the
     * dialogs that clear the in-progress flag.
     */
    private fun requestMicPermission() {
        val activity = baseActivity ?: return
        activity.permissions.mic
            .removeOnOk(onMicOk).addOnOk(onMicOk)
            .removeOnDenied(onMicDenied).addOnDenied(onMicDenied)
            .start()
    }

    /**
     * The dialog cannot be dismissed, so the user must choose: the positive button retries through
     * requestMicPermission, and the negative button ends the request by clearing the flag.
     */
    private fun onUserRejectMicPermission() {
        val activity = baseActivity ?: return
        AlertDialog.Builder(activity).apply {
            setTitle("录音授权")
            setMessage("您已拒绝我们的录音权限，录音作答功能将无法使用。")
            setPositiveButton("去授权") { _, _ ->
                requestMicPermission()
            }
            setNegativeButton("仍然拒绝") { _, _ ->
                _isRequestingMicPermission = false
            }
            setCancelable(false)
            create().show()
        }
    }
}
