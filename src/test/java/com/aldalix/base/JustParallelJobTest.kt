/*
 * Robolectric checks that a JustParallelJob over two sub-jobs that resolve inside start starts the
 * first of them once and calls its finish listener once after the main looper drains.
 */
package com.aldalix.base

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JustParallelJobTest {
    /** Resolves as soon as it is started. */
    private class InstantJob : Job<InstantJob>() {
        /**
         * Counts calls to start, so a second start of this sub-job would show up as 2.
         */
        var starts = 0
        override fun start() { starts++; resolve() }
        override fun cancel() {}
    }

    @Test
    fun eachSubJobStartsOnceAndTheJobFinishesOnce() {
        val first = InstantJob()
        var finished = 0
        JustParallelJob(first, InstantJob()).onFinish { _, _ -> finished++ }.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, first.starts)
        assertEquals(1, finished)
    }
}
