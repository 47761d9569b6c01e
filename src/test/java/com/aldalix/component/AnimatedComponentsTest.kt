/*
 * Runs the animated components with Robolectric's choreographer paused, so animators advance only
 * as the tests step the main looper clock. FlashLight is checked to fade out from its current
 * alpha when stopped mid-cycle and to end shown when asked, Floatable to stay in its parent when
 * faded in during a close, and RotationComponent to stay shown when restarted while its stop fade
 * is still running.
 */
package com.aldalix.component

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Frames come only as the clock is advanced, one per step, so animators take their real time. */
abstract class PausedFrames {
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    /**
     * Steps in 10 ms slices so each slice can deliver a frame; ms is floored to a multiple of 10,
     * so 105 gives 10 steps, or 100 ms.
     */
    protected fun idle(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
}

@RunWith(RobolectricTestRunner::class)
class FlashLightTest : PausedFrames() {
    private val view = View(RuntimeEnvironment.getApplication())

    @Test
    fun stopFadesOutFromTheCurrentAlpha() {
        val light = FlashLight(view)
        light.flash()
        idle(600) // in the fade-out of the first cycle, alpha about 0.6
        light.stop()
        idle(50)
        // Fading from about 0.6 for only 50 ms still leaves alpha well above 0.1, which a fade
        // starting from zero would not.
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

@RunWith(RobolectricTestRunner::class)
class FloatableTest : PausedFrames() {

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

@RunWith(RobolectricTestRunner::class)
class RotationComponentTest : PausedFrames() {

    @Test
    fun startWhileStopFadeHoldsKeepsTheViewShown() {
        val view = View(RuntimeEnvironment.getApplication())
        val rotation = RotationComponent(view).also { it.visibilityOfStop = View.GONE }
        rotation.start()
        idle(100)
        rotation.stop()
        idle(200) // the fade still holds alpha 1 for its first second
        // This restart falls inside the held second, so it must cancel the pending stop, or the
        // view would later be set GONE as visibilityOfStop asks.
        rotation.start()
        idle(2500)
        assertEquals(1f, view.alpha)
        assertEquals(View.VISIBLE, view.visibility)
    }
}
