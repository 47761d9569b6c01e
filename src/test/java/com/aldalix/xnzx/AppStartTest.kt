/*
 * Checks what App.onCreate sets up: a local web server on the port saved in the "app" preferences,
 * a fallback to a system-chosen port that is saved back when that port is busy, and the
 * OkHttpUtils client timeouts. It then probes the server over HTTP, which serves asset pages to
 * requests carrying the app's random User-Agent string, with or without a prefix, and refuses the
 * rest with 404 and a fixed text.
 */
package com.aldalix.xnzx

import android.content.Context
import com.zhy.http.okhttp.OkHttpUtils
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = app.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * The connection opens only when a response is read; a null userAgent leaves the connection's
     * default header in place.
     */
    private fun get(port: Int, userAgent: String?, path: String = "/") =
        (URL("http://localhost:$port$path").openConnection() as HttpURLConnection).apply {
            userAgent?.let { setRequestProperty("User-Agent", it) }
        }

    @Test
    fun startListensOnTheSavedPortAndSetsUpClients() {
        // Binding port 0 and closing yields a free port, which is saved so onCreate should listen
        // there.
        val saved = ServerSocket(0).use { it.localPort }
        prefs.edit().putInt("local_web_port", saved).commit()
        app.onCreate()
        assertEquals(saved, app.realLocalWebPort)
        assertTrue(!app.hasLocalWebPortChanged)
        assertEquals(200, get(saved, "WebView " + app.randomUA).responseCode)
        assertEquals(20000, OkHttpUtils.getInstance().okHttpClient.connectTimeoutMillis)
        assertEquals(20000, OkHttpUtils.getInstance().okHttpClient.readTimeoutMillis)
    }

    @Test
    fun busySavedPortFallsBackToASystemPortThatIsSaved() {
        // Keeping this socket open holds the saved port busy while onCreate runs.
        ServerSocket(0).use { busy ->
            prefs.edit().putInt("local_web_port", busy.localPort).commit()
            app.onCreate()
            assertNotEquals(busy.localPort, app.realLocalWebPort)
            assertTrue(app.hasLocalWebPortChanged)
            assertEquals(app.realLocalWebPort, prefs.getInt("local_web_port", 0))
        }
    }

    @Test
    fun serverGivesAssetsOnlyToTheAppUserAgent() {
        // Robolectric has already created the App for this test, so its server is up without
        // another onCreate.
        val port = app.realLocalWebPort
        val index = get(port, "Mozilla " + app.randomUA, "/index.html")
        assertEquals(200, index.responseCode)
        assertTrue(index.contentType.startsWith("text/html"))
        val page = index.inputStream.readBytes().toString(Charsets.UTF_8)
        assertTrue(page.contains("need_audio_record"))
        // Unknown paths fall back to the index page.
        assertEquals(page, get(port, app.randomUA, "/lesson/42").inputStream.readBytes().toString(Charsets.UTF_8))
        for (ua in listOf(null, "Mozilla/5.0 other")) {
            val refused = get(port, ua)
            assertEquals(404, refused.responseCode)
            assertEquals("拒绝访问", refused.errorStream.readBytes().toString(Charsets.UTF_8))
        }
    }
}
