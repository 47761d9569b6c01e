/*
 * Drives Requester and NsbJsonRequester against a local JDK HttpServer that answers each path from
 * the answers map. finish starts a job and pumps the Robolectric main looper until onceFinish
 * reports its end state, with sleeps between drains so work on other threads can post back. One
 * requester is reused across runs in each test to show that every run's code, message and result
 * replace those of the run before.
 */
package com.aldalix.network.http

import android.os.Looper
import com.aldalix.base.Job
import com.aldalix.base.JobState
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequesterTest {
    private lateinit var server: HttpServer
    /** Path to the status and body the server answers with; unknown paths get 404 "missing". */
    private val answers = mutableMapOf<String, Pair<Int, String>>()

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which url reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = answers[exchange.requestURI.path] ?: (404 to "missing")
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Starts the job and runs the main looper until it ends. */
    private fun <T : Job<T>> finish(job: T): JobState {
        var state: JobState? = null
        job.onceFinish { _, end -> state = end }
        job.start()
        // The wait is bounded at 10 s; if no end state arrives by then, the !! below throws and
        // the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (state == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state!!
    }

    @Test
    fun restartDoesNotKeepCodeOrErrorOfEarlierRun() {
        answers["/ok"] = 200 to "fine"
        // Binding port 0 and closing at once gives a port that most likely has no listener, so the
        // connection fails and the run ends Fatal, not Rejected.
        val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val requester = Requester()

        requester.config = RequestConfig().apply { url = url("/ok") }
        assertTrue(finish(requester) is JobState.Resolved)

        requester.config = RequestConfig().apply { url = "http://127.0.0.1:$closedPort/ok" }
        assertTrue(finish(requester) is JobState.Fatal)

        requester.config = RequestConfig().apply { url = url("/gone") }
        // The 404 must come back as Rejected with the new status and body, not as the Fatal left
        // by the run before.
        assertEquals(JobState.Rejected(404, "missing"), finish(requester))
    }

    @Test
    fun nsbCodeAndMsgComeFromEachReply() {
        answers["/data"] = 200 to """{"code":0,"msg":"ok","data":{"a":1}}"""
        answers["/refused"] = 200 to """{"code":7,"msg":"no"}"""
        val requester = NsbJsonRequester()

        requester.config = RequestConfig().apply { url = url("/data") }
        assertTrue(finish(requester) is JobState.Resolved)
        assertEquals(0 to "ok", requester.code to requester.msg)

        requester.config = RequestConfig().apply { url = url("/refused") }
        assertEquals(JobState.Rejected(7, "no"), finish(requester))
        assertEquals(7 to "no", requester.code to requester.msg)
        // jObj is empty after the refused reply, so the data object from the earlier reply is not
        // kept.
        assertEquals(0, requester.jObj.size())
    }

    @Test
    fun md5StringIsLowercaseHexOfDigest() {
        val config = RequestConfig().apply { url = "http://localhost/a" }
        assertEquals("6bf703ff486bb0e0b55e66b9d8cb9e0d", config.toMD5String())
    }
}
