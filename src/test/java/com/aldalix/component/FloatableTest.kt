package com.aldalix.component

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatableTest {
    // Frames come only as the clock is advanced, one per step, so animators take their real time.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    private fun idle(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    @Test
    fun fadeInDuringCloseKeepsTheView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        val view = View(activity).also { root.addView(it) }
        val floatable = Floatable(view)
        idle(300)
        floatable.close()
        idle(100)
        floatable.fadeIn()
        idle(500)
        assertEquals(root, view.parent)
        assertTrue(floatable.normalized)
        assertEquals(1f, view.alpha)
    }
}
