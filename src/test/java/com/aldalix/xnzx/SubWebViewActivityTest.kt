/*
 * Starts SubWebViewActivity with url, title and orientation extras and checks that each takes
 * effect. The WebView must load the URL with JavaScript on, and the title and requested
 * orientation must match the extras. The layout's back button must finish the activity.
 */
package com.aldalix.xnzx

import android.content.Intent
import android.content.pm.ActivityInfo
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubWebViewActivityTest {
    @Test
    fun showsPageWithTitleAndBackFinishes() {
        val app = RuntimeEnvironment.getApplication()
        // The URL comes from the app's string resources, so the test follows whatever URL is
        // shipped.
        val url = app.getString(R.string.privacy_policy_url)
        val intent = Intent(app, SubWebViewActivity::class.java)
            .putExtra("url", url).putExtra("title", "隐私条例")
            .putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        val act = Robolectric.buildActivity(SubWebViewActivity::class.java, intent).setup().get()
        val web = act.findViewById<WebView>(R.id.subWeb)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals("隐私条例", act.title)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.requestedOrientation)
        // Back is checked through the layout's own button, not the system back key.
        act.findViewById<Button>(R.id.btn_back).performClick()
        assertTrue(act.isFinishing)
    }
}
