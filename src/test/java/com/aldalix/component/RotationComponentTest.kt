package com.aldalix.component

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RotationComponentTest {
    // Frames come only as the clock is advanced, one per step, so animators take their real time.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    private fun idle(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    @Test
    fun startWhileStopFadeHoldsKeepsTheViewShown() {
        val view = View(RuntimeEnvironment.getApplication())
        val rotation = RotationComponent(view).also { it.visibilityOfStop = View.GONE }
        rotation.start()
        idle(100)
        rotation.stop()
        idle(200) // the fade still holds alpha 1 for its first second
        rotation.start()
        idle(2500)
        assertEquals(1f, view.alpha)
        assertEquals(View.VISIBLE, view.visibility)
    }
}
