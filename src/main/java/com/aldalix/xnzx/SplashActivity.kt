/*
 * Shows a fullscreen splash while the app's shared main web view loads, then opens MainActivity.
 * onCreate hides the status and navigation bars and hides them again whenever the status bar comes
 * back. It then registers two one-shot callbacks on the reactor of the web view that
 * App.mainWebView returns, and calls init. Whichever callback fires first for the reactor's own
 * WebView drops the other and calls enterMainActivity.
 */
package com.aldalix.xnzx

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.aldalix.utils.WebViewReactor

class SplashActivity : AppCompatActivity() {
    // 为本业务唯一
    private val oncePageFinished by lazy<(reactor: WebViewReactor, view: WebView?, url: String?) -> Unit > {
        { reactor: WebViewReactor, view: WebView?, url: String? ->
            if (view == reactor.webView) {
                // Dropping the error callback keeps a later error from starting MainActivity a
                // second time.
                reactor.removeOnceError(onceError)
                enterMainActivity()
            }
        }
    }

    // 为本业务唯一
    private val onceError: (WebViewReactor, WebView?, WebResourceRequest?, WebResourceError?) -> Unit by lazy<(reactor: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) -> Unit > {
        { reactor: WebViewReactor, view: WebView?, request: WebResourceRequest?, error: WebResourceError? ->
            if (view == reactor.webView) {
                // A load error also enters MainActivity, so the splash never waits on a failed
                // page. A failed load still finishes, so that callback is dropped.
                reactor.removeOncePageFinished(oncePageFinished)
                enterMainActivity()
            }
        }
    }

    fun enterMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // This must follow startActivity so the fade animations apply to that transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* 隐藏状态栏和导航栏，弹出来的状态栏和导航栏会自动隐藏*/
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        window.decorView.setOnSystemUiVisibilityChangeListener { uiVisibility: Int ->
            // 状态栏重新显示时，动态的再隐藏一次
            if ((uiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        val app = application as App
        // If mainWebView returns null, nothing is registered and MainActivity is never started
        // from here.
        app.mainWebView(this)?.also {
            // 利用其中的webView检测网站加载状态，立即启动mainActivity
            it.reactor?.oncePageFinished(oncePageFinished)?.onceError(onceError)
            // Callbacks are attached before init so they are already in place for whatever init
            // triggers.
            it.init()
        }
    }
}
