/*
 * Hosts a WebView page chosen by intent extras, under a top bar with a title, a loading indicator
 * and back, refresh, close and more buttons. A WebViewReactor wires page callbacks to this
 * activity: title changes update the bar, page start and finish drive the indicator, and
 * custom-view show and hide move a view into or out of fullscreen. Entering fullscreen saves the
 * orientation and window flags, and leaving restores them.
 */
package com.aldalix.activity

import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import com.aldalix.classextend.onClicked
import com.aldalix.component.RotationComponent
import com.aldalix.utils.StatusBarUtil
import com.aldalix.utils.WebViewReactor
import com.aldalix.xnzx.databinding.ActvityWebViewBinding

open class WebViewActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so reading it earlier throws.
     */
    lateinit var webViewReactor: WebViewReactor
    val points: Array<Int> = arrayOf(100, 100, 100, 100)

    private var url: String? = null
    private val ui: ActvityWebViewBinding by lazy { ActvityWebViewBinding.inflate(layoutInflater) }
    private val progressComponent: RotationComponent by lazy { RotationComponent(ui.btnRefresh) }

    /**
     * Holds the orientation to restore when fullscreen ends.
     */
    private var preRequestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private var preWindowFlags: Int = 0
    private var hasFullscreen: Boolean = false
    private var fullscreenView: View? = null

    override fun onBackPressed() {
        // The bar's back button also routes here, walking back through page history before
        // closing.
        if (ui.webView.canGoBack()) ui.webView.goBack() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarUtil.setLightStatusBar(this, true, false)

        // 窗口半透明格式.

        @Suppress("DEPRECATION")
        window.setFormat(PixelFormat.TRANSLUCENT)

        super.onCreate(savedInstanceState)
        setContentView(ui.root)

        // WebView 配置.

        webViewReactor = (WebViewReactor(ui.webView)
            .onShowCustomView { setFullscreenView(it) }
            .onHideCustomView { setFullscreenView(null) }
            .onReceivedTitle { reactor, webView, title -> if (reactor.webView == webView && title != null) setTitle(title) }
            .onPageStarted { reactor, webView, _, _ -> if (reactor.webView == webView) showLoading() }
            .onPageFinished { reactor, webView, _ -> if (reactor.webView == webView) hideLoading() })

        ui.webView.settings.apply {
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            loadWithOverviewMode = true
        }

        // events 配置事件.

        ui.btnRefresh.onClicked { ui.webView.reload() }
        ui.btnClose.onClicked { finish() }
        ui.btnBack.onClicked { onBackPressed() }

        // extras 处理传入参数.

        intent.extras?.let {
            // A missing orientation keeps the current one, and a null url loads nothing.
            requestedOrientation = it.getInt("orientation", requestedOrientation)
            setTitle(it.getString("title"))
            load(it.getString("url"))
            // Back and refresh are shown by default; close and more appear only when their extras
            // are true.
            ui.btnBack.visibility = if(it.getBoolean("btnBack", true)) View.VISIBLE else View.GONE
            ui.btnRefresh.visibility = if(it.getBoolean("btnRefresh", true)) View.VISIBLE else View.GONE
            ui.btnClose.visibility = if(it.getBoolean("btnClose", false)) View.VISIBLE else View.GONE
            ui.btnMore.visibility = if(it.getBoolean("btnMore", false)) View.VISIBLE else View.GONE
            url = intent.extras?.getString("url")
        }
    }

    // region about loading.

    private fun showLoading() {
        progressComponent.start()
    }

    private fun hideLoading() {
        progressComponent.stop()
    }

    // endregion.

    // region about interaction.

    private fun setTitle(title: String?) {
        // The cast selects Activity.setTitle(CharSequence); without it, the call would resolve to
        // this String? overload and recurse.
        setTitle(title as CharSequence?)
        ui.txtTitle.text = title
    }

    private fun load(url: String?) {
        url ?: return
        ui.webView.loadUrl(url)
    }

    // endregion.

    // region others.

    private fun setFullscreen(value: Boolean) {
        // Repeated calls with the same state return early, so the saved orientation and flags are
        // never overwritten by fullscreen values.
        if (hasFullscreen == value) return

        hasFullscreen = value
        window.run {
            val params = this.attributes
            if (value) {
                preRequestedOrientation = requestedOrientation
                preWindowFlags = params.flags
                params.flags = params.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            } else {
                // Restores the flags saved on entry, which drops FLAG_FULLSCREEN along with any
                // flags set while fullscreen.
                params.flags = preWindowFlags
            }
            // Reassigning attributes is what makes the window apply the changed flags.
            this.attributes = params
        }

        // Entering forces sensor landscape; leaving restores the orientation saved on entry.
        requestedOrientation = if(value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else preRequestedOrientation
    }

    /**
     * A non-null view enters fullscreen and is shown over the content, while null leaves
     * fullscreen; in both cases the previous custom view is detached first.
     */
    private fun setFullscreenView(view: View?) {
        setFullscreen(view != null)

        fullscreenView?.run {
            (this.parent as? ViewGroup)?.removeView(this)
        }

        fullscreenView = null
        view?.run {
            // The custom view fills the window on top of the existing content.
            window.addContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Kept so that the next call can remove it from its parent.
            fullscreenView = this
        }
    }

    // endregion.
}
