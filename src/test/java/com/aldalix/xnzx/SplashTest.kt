/*
 * Drives SplashActivity under Robolectric and checks how it hands off to MainActivity. Each test
 * builds the splash first, then reads the WebView it loaded through app.mainWebView(null).
 * Robolectric's WebView loads nothing by itself, so the tests call its WebViewClient callbacks by
 * hand. The first test fires onPageFinished after a real HTTP fetch of the local site. The second
 * fires onReceivedError first, then checks that a later onPageFinished starts nothing more.
 */
package com.aldalix.xnzx

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Read again on each access, so each test gets the application Robolectric builds for it; the
     * cast holds only if App is the manifest's application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun splashLoadsTheLocalSiteThenFadesToMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Must return the WebView the splash already created; the !! fails the test at once if
        // there is none.
        val webView = app.mainWebView(null)!!
        val url = shadowOf(webView).lastLoadedUrl
        // The splash must load the bare root of the local server on the port App reports, with no
        // path.
        assertEquals("http://localhost:${app.realLocalWebPort}", url)
        // What the WebView would fetch, with its own user agent.
        val page = (URL(url).openConnection() as HttpURLConnection)
            .apply { setRequestProperty("User-Agent", webView.settings.userAgentString) }
            .inputStream.readBytes().toString(Charsets.UTF_8)
        // This opens a real connection, so it fails unless the local server is already answering
        // when setup() returns.
        assertTrue(page.contains("<h1>"))
        // Robolectric never finishes a load on its own, so the finish callback is fired here; this
        // is what makes the splash move on.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The start of MainActivity must use fade_in as its enter animation.
        assertEquals(R.anim.fade_in, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        println("SplashActivity loaded $url (${page.length} bytes), then started ${next.component!!.className}")
        // MainActivity is built from the very intent the splash sent.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The WebView's context is a MutableContextWrapper whose base must now be MainActivity, so
        // the same view passes from splash to main.
        assertEquals(main, webView.context.let { (it as android.content.MutableContextWrapper).baseContext })
    }

    @Test
    fun aFailedLoadAlsoEntersMainOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val webView = app.mainWebView(null)!!
        val client = shadowOf(webView).webViewClient
        // A main-frame GET for the local site, the shape a failed page load is reported with.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://localhost:${app.realLocalWebPort}")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // ERROR_CONNECT stands for the server refusing the connection.
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        client.onReceivedError(webView, request, error)
        // A failed load must still leave the splash for MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // nextStartedActivity removes the intent it returns, so the null below means this later
        // finish callback started nothing new.
        client.onPageFinished(webView, "http://localhost")
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }
}
