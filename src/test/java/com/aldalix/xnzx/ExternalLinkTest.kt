/*
 * Starts the app the way a user reaches the main screen and checks how the main view's
 * WebViewClient treats links. startMain and request are also used by the other test files in this
 * package. External main-frame GET links are cancelled and opened in WebViewActivity with the URL
 * as an extra, at most once a second, while local pages, sub-frames and POSTs stay in the view. A
 * host that only begins with localhost counts as external.
 */
package com.aldalix.xnzx

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import com.aldalix.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Splash (which inits the single main view), then MainActivity hosting it, agreement already given. */
internal fun startMain(): Pair<MainActivity, MainWebView> {
    val app = RuntimeEnvironment.getApplication() as App
    // Marks the agreement as given, so MainActivity shows no first-launch dialog.
    app.getSharedPreferences("info", Context.MODE_PRIVATE).edit().putString("hasInit", "init").commit()
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return main to app.mainWebView(main)!!
}

/**
 * A minimal WebResourceRequest: only the URL, frame and method vary, and it always reports a
 * gesture and no redirect.
 */
internal fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Job 8: external links from the main view. */
@RunWith(RobolectricTestRunner::class)
class ExternalLinkTest {
    private val url = "https://example.com/a?b=1"

    @Test
    fun externalLinkOpensWebViewActivity() {
        val (main, wv) = startMain()
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request(url)))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra("url"))
    }

    @Test
    fun secondLinkWithinASecondStartsNothingButIsStillCancelled() {
        val (main, wv) = startMain()
        val client = shadowOf(wv).webViewClient
        client.shouldOverrideUrlLoading(wv, request(url))
        // Takes the first started activity off the queue, so the next check sees only what the
        // second link starts.
        shadowOf(main).nextStartedActivity
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://example.org/")))
        assertNull(shadowOf(main).nextStartedActivity)
        // Waiting past one second ends the throttle window, so the same link now starts the
        // activity.
        Thread.sleep(1200)
        client.shouldOverrideUrlLoading(wv, request("https://example.org/"))
        assertEquals("https://example.org/", shadowOf(main).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun localhostSubFrameAndPostStayInTheView() {
        val (main, wv) = startMain()
        val client = shadowOf(wv).webViewClient
        // The local server's own address stays in the view, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("http://localhost:${(main.application as App).realLocalWebPort}/x.html")))
        assertFalse(client.shouldOverrideUrlLoading(wv, request(url, mainFrame = false)))
        assertFalse(client.shouldOverrideUrlLoading(wv, request(url, method = "POST")))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun hostThatOnlyBeginsWithLocalhostIsExternal() {
        val (main, wv) = startMain()
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request("http://localhost.example.com/")))
        assertEquals("http://localhost.example.com/", shadowOf(main).nextStartedActivity.getStringExtra("url"))
    }
}
