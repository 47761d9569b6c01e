/*
 * Checks that the main view's WebChromeClient shows a custom video view full screen in sensor
 * landscape, and that hiding it restores the window flags and orientation it found and detaches
 * the video view.
 */
package com.aldalix.xnzx

import android.content.pm.ActivityInfo
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 15: full-screen video in the main view. */
@RunWith(RobolectricTestRunner::class)
class FullscreenVideoTest {
    @Test
    fun customViewGoesFullScreenLandscapeAndBack() {
        val (main, wv) = startMain()
        // Saved before showing, so the test can require hiding to restore exactly these values.
        val flags = main.window.attributes.flags
        val orientation = main.requestedOrientation
        val video = FrameLayout(main)
        val chrome = shadowOf(wv).webChromeClient
        chrome.onShowCustomView(video, null)
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.requestedOrientation)
        assertNotNull(video.parent)
        chrome.onHideCustomView()
        assertEquals(flags, main.window.attributes.flags)
        assertEquals(orientation, main.requestedOrientation)
        assertNull(video.parent)
    }
}
