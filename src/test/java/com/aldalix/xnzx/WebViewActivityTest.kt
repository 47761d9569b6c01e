/*
 * Tests WebViewActivity, the screen that shows one URL under a title bar with four optional
 * buttons. Its intents come either from a link the main WebView intercepts or from extras set by
 * hand. shown() reports the visibility of back, refresh, close and more, in that order. The
 * refresh test pauses the Choreographer, so the spin advances only as frames() moves the looper
 * clock. That lets it sample the icon's rotation mid-spin and after loading ends. The other tests
 * cover back history and the chrome client's full-screen custom view.
 */
package com.aldalix.xnzx

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.aldalix.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Job 9: the web page screen. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Never fetched: Robolectric's WebView only records the URL it was asked to load.
     */
    private val url = "https://example.com/page"

    private fun start(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    private fun WebViewActivity.web() = findViewById<WebView>(R.id.web_view)
    private fun WebViewActivity.shown() =
        listOf(R.id.btn_back, R.id.btn_refresh, R.id.btn_close, R.id.btn_more).map { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun linkFromMainViewShowsPageWithPageTitleAndDefaultButtons() {
        val (main, wv) = startMain()
        // A link in the main WebView must be handed on as an intent that starts this screen.
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request(url))
        val act = start(shadowOf(main).nextStartedActivity)
        assertEquals(url, shadowOf(act.web()).lastLoadedUrl)
        // With no button extras, back and refresh show while close and more stay hidden.
        assertEquals(listOf(true, true, false, false), act.shown())
        // The page's title replaces both the title bar text and the activity title.
        shadowOf(act.web()).webChromeClient.onReceivedTitle(act.web(), "Page")
        assertEquals("Page", act.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals("Page", act.title.toString())
    }

    @Test
    fun extrasSetTitleAndButtons() {
        val act = start(Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", url).putExtra("title", "T")
            .putExtra("btnBack", false).putExtra("btnRefresh", false).putExtra("btnClose", true).putExtra("btnMore", true))
        assertEquals("T", act.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals(listOf(false, false, true, true), act.shown())
    }

    /** Paused Choreographer: one frame per 16 ms of looper clock, as on a device. */
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    /**
     * Only the URL extra is given, so every other setting keeps its default.
     */
    private fun startPlain() = start(Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", url))

    @Test
    fun refreshReloadsAndSpinsWhileLoading() {
        // Set before the activity starts, so its animation waits for frames() to advance.
        ShadowChoreographer.setPaused(true)
        val act = startPlain()
        val web = act.web()
        val icon = act.findViewById<View>(R.id.btn_refresh)
        icon.performClick()
        // Refresh reloads the page exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        // 300 ms gives 300 / 16 = 18 whole frames, enough for the icon to have turned.
        frames(300)
        val spun = icon.rotation
        assertTrue(spun > 0f)
        frames(1000) // past the first turn: still turning
        // While the page is still loading, the spin goes past its first turn; another 62 frames
        // change the angle.
        assertNotEquals(spun, icon.rotation)
        client.onPageFinished(web, url)
        frames(3000)
        // Once loading ends, the icon comes to rest at 720 degrees, two full turns, within 187
        // frames, and the next check shows it stays there.
        assertEquals(720f, icon.rotation)
        frames(1000)
        assertEquals(720f, icon.rotation)
    }

    @Test
    fun backGoesBackInHistoryElseFinishesAndCloseFinishes() {
        val act = startPlain()
        // With history available, back steps back in the page instead of finishing.
        shadowOf(act.web()).setCanGoBack(true)
        act.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(1, shadowOf(act.web()).goBackInvocations)
        assertFalse(act.isFinishing)
        shadowOf(act.web()).setCanGoBack(false)
        act.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(act.isFinishing)
        // A fresh activity is needed because the first one is already finishing.
        val other = startPlain()
        other.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun customViewGoesFullScreenLandscapeAndBack() {
        val act = startPlain()
        // Flags and orientation are saved so the test can check that hiding the custom view
        // restores exactly these.
        val flags = act.window.attributes.flags
        val orientation = act.requestedOrientation
        val chrome = shadowOf(act.web()).webChromeClient
        // A null callback is enough because the test ends the custom view through onHideCustomView
        // itself.
        chrome.onShowCustomView(FrameLayout(act), null)
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, act.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Full screen also switches to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)
        chrome.onHideCustomView()
        assertEquals(flags, act.window.attributes.flags)
        assertEquals(orientation, act.requestedOrientation)
    }
}
