package com.aldalix.component

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlashLightTest {
    private val view = View(RuntimeEnvironment.getApplication())
    // Frames come only as the clock is advanced, one per step, so animators take their real time.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    private fun idle(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    @Test
    fun stopFadesOutFromTheCurrentAlpha() {
        val light = FlashLight(view)
        light.flash()
        idle(600) // in the fade-out of the first cycle, alpha about 0.6
        light.stop()
        idle(50)
        assertTrue(view.alpha > 0.1f)
        assertEquals(View.VISIBLE, view.visibility)
        idle(300)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun flashEndingShownFadesIn() {
        FlashLight(view).flash(endWithShown = true, repeatCount = 0)
        idle(1500)
        assertEquals(1f, view.alpha)
    }
}
