package com.aldalix.xnzx

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun serverAnswersIndex() {
        val app = RuntimeEnvironment.getApplication() as App
        val port = app.realLocalWebPort
        val conn = URL("http://localhost:$port/").openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "x " + app.randomUA)
        println("CODE " + conn.responseCode + " " + (conn.errorStream?.readBytes()?.toString(Charsets.UTF_8)))
        println("LIST " + app.assets.list("")!!.toList() + app.assets.list("web")!!.toList())
        println(conn.inputStream.readBytes().toString(Charsets.UTF_8))
        assertEquals(port, app.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("local_web_port", 0))
    }
}
