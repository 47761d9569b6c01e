/*
 * Checks that ToggleImageButton's checked state, saved by view id into a SparseArray, survives
 * being written to a Parcel and read back into a fresh button.
 */
package com.aldalix.view

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToggleImageButtonTest {
    /**
     * Both buttons get id 7, since hierarchy state is saved and restored by view id.
     */
    private fun button() = ToggleImageButton(RuntimeEnvironment.getApplication()).apply { id = 7 }

    @Test
    fun checkedSurvivesSaveAndRestoreThroughAParcel() {
        val saved = SparseArray<Parcelable>()
        button().apply { setChecked(true) }.saveHierarchyState(saved)
        // As when the saved state crosses processes: written to a parcel and read back.
        val parcel = Parcel.obtain()
        @Suppress("UNCHECKED_CAST")
        parcel.writeSparseArray(saved as SparseArray<Any>)
        // Rewinds the parcel so reading starts at the array just written.
        parcel.setDataPosition(0)
        val restored = button()
        restored.restoreHierarchyState(parcel.readSparseArray<Parcelable>(javaClass.classLoader))
        parcel.recycle()
        assertTrue(restored.isChecked())
    }
}
