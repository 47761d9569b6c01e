/*
 * Shows one page in a JavaScript-enabled WebView, with a back button that finishes the activity.
 * The orientation, title and url come from intent extras.
 */
package com.aldalix.xnzx

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import com.aldalix.classextend.onClicked

class SubWebViewActivity : Activity() {
    private var url: String? = null
    private var webView: WebView? = null
    private var btnBack: Button? = null

    private fun setTitle(value: String?) {
        // The cast to CharSequence? sends the call to Activity.setTitle rather than back into this
        // overload.
        setTitle(value as CharSequence?)
    }

    private fun load(url: String?) {
        // A null url skips loading, so the WebView stays empty.
        url?:return
        webView?.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subwebview)

        webView = findViewById<WebView>(R.id.subWeb).also {
            it.settings.javaScriptEnabled = true
        }

        btnBack = findViewById(R.id.btn_back) as Button
        btnBack?.onClicked {
            finish()
        }

        val extras = intent.extras
        extras?.let {
            // extras: orientation(Int), title, url
            this.requestedOrientation = it.getInt("orientation", requestedOrientation)
            setTitle(it.getString("title"))
            load(it.getString("url"))
            this.url = intent.extras?.getString("url")
        }
    }
}
