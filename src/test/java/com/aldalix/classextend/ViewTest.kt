/*
 * Checks that the setWidth and setHeight extensions, chained on a View that has no layout params
 * yet, leave layoutParams null instead of creating them.
 */
package com.aldalix.classextend

import android.view.View
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewTest {
    @Test
    fun setWidthAndHeightBeforeLayoutParamsDoNothing() {
        val view = View(RuntimeEnvironment.getApplication())
        view.setWidth(10).setHeight(20)
        assertNull(view.layoutParams)
    }
}
