/*
 * Exercises the update check that MainActivity starts once the user agrees to the first-launch
 * privacy dialog. Each test serves /update.json on localhost:18089, records every query string and
 * agrees. It waits for OkHttpUtils' dispatcher to have no running or queued calls, then drains the
 * main looper, where XUpdate posts its handling of the answer. A newer versionCode must bring up a
 * second dialog whose confirm opens downloadUrl. An equal version, an HTTP 500 or a non-JSON body
 * must leave the privacy dialog as the latest one; the two failures are logged under XUpdate with
 * a throwable.
 */
package com.aldalix.xnzx

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import com.zhy.http.okhttp.OkHttpUtils
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Kept so stopServer can free port 18089, which the next test binds again.
     */
    private var server: HttpServer? = null
    /**
     * Written on the server's handler thread and read on the test thread, hence the synchronized
     * blocks.
     */
    private val queries = mutableListOf<String?>()

    @After
    fun stopServer() {
        // stop(0) closes at once without waiting for open exchanges; it is skipped if the server
        // was never created.
        server?.stop(0)
    }

    /** Serves [body] with [status] on the port of mUpdateUrl, agrees on first launch, waits for the check. */
    private fun agreeWithServer(status: Int, body: String): Pair<MainActivity, AlertDialog> {
        server = HttpServer.create(InetSocketAddress("localhost", 18089), 0).apply {
            createContext("/update.json") { ex ->
                synchronized(queries) { queries.add(ex.requestURI.rawQuery) }
                val bytes = body.toByteArray()
                // The length is the byte count, which differs from the string length because the
                // answer holds Chinese text.
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val privacy = ShadowAlertDialog.getLatestAlertDialog()
        // Agreeing is what sends the update request.
        privacy.findViewById<Button>(R.id.agreeBtn).performClick()
        val dispatcher = OkHttpUtils.getInstance().okHttpClient.dispatcher
        // The request runs on OkHttp's threads, so the test polls every 20 ms for up to 10 seconds
        // until the dispatcher is empty.
        val deadline = System.currentTimeMillis() + 10_000
        while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0 &&
            System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Runs the answer handling that XUpdate posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one request per agreement.
        assertEquals(1, synchronized(queries) { queries.size })
        return activity to privacy
    }

    /**
     * The versionName ends in the code, so the title check can find it, for example 1.8.3.1825.
     */
    private fun answer(code: Int) =
        """{"versionCode": $code, "versionName": "1.8.3.$code", "updateContent": "修复", "downloadUrl": "http://localhost:18089/x.apk"}"""

    @Test
    fun agreeingOffersNewerVersionWhoseConfirmOpensDownload() {
        val (activity, privacy) = agreeWithServer(200, answer(1825))
        val params = queries[0]!!.split("&").toSet()
        // The query must carry the installed code 1824 and the package name as appKey; the order
        // of the parameters does not matter.
        assertTrue(params.toString(), params.containsAll(setOf("versionCode=1824", "appKey=com.aldalix.xnzx")))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The update dialog must be a new one, not the privacy dialog still showing.
        assertTrue(dialog !== privacy && dialog.isShowing)
        assertTrue(shadowOf(dialog).title.toString().contains("1.8.3.1825"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://localhost:18089/x.apk", intent.dataString)
    }

    @Test
    fun sameVersionIsNotOffered() {
        val (_, privacy) = agreeWithServer(200, answer(1824))
        // 1824 equals the installed code, and only a larger code is offered, so no dialog appears
        // and no failure is logged.
        assertSame(privacy, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowLog.getLogsForTag("XUpdate").none { it.throwable != null })
    }

    @Test
    fun serverErrorIsLoggedWithoutDialog() {
        val (_, privacy) = agreeWithServer(500, "oops")
        assertSame(privacy, ShadowAlertDialog.getLatestAlertDialog())
        // A 500 must end in a logged throwable, not a dialog.
        assertTrue(ShadowLog.getLogsForTag("XUpdate").any { it.throwable != null })
    }

    @Test
    fun garbageAnswerIsLoggedWithoutDialog() {
        val (_, privacy) = agreeWithServer(200, "<html>not json</html>")
        assertSame(privacy, ShadowAlertDialog.getLatestAlertDialog())
        // The body fails JSON parsing in onAnswer, whose catch logs the exception instead of
        // throwing it.
        assertTrue(ShadowLog.getLogsForTag("XUpdate").any { it.throwable != null })
    }
}
