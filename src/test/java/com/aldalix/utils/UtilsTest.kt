/*
 * Checks the helpers that copy a private file to Downloads, and ViewAnimatedSwitcher, under
 * Robolectric. copyPrivateToDownload is observed through the inserts the shadow content resolver
 * records, and the older path through the file it writes under external storage. Both are also
 * given a missing source to show they report failure with null.
 */
package com.aldalix.utils

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CopyToDownloadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Writes a small file into the app's private files folder on each call, so every test copies
     * from a real source.
     */
    private fun source() = File(app.filesDir, "a.png").apply { writeText("png") }

    @Test
    fun downloadEntryGetsTheMimeTypeOfItsExtension() {
        assertTrue(copyPrivateToDownload(app, source().path, "a.png") != null)
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("image/png", values.getAsString(MediaStore.DownloadColumns.MIME_TYPE))
    }

    @Test
    fun failedCopyReturnsNoUri() {
        assertNull(copyPrivateToDownload(app, File(app.filesDir, "missing.png").path, "a.png"))
        assertNull(copyPrivateToDownloadBeforeVersionQ(app, File(app.filesDir, "missing.png").path, "a.png"))
    }

    @Test
    fun beforeQReturnsTheCopyNotTheSource() {
        val uri = copyPrivateToDownloadBeforeVersionQ(app, source().path, "b.png")!!
        // The copy lands under external storage in nsb/download with the given name, and its text
        // matches the source.
        assertEquals(Uri.fromFile(File(Environment.getExternalStorageDirectory(), "nsb/download/b.png")), uri)
        assertEquals("png", File(uri.path!!).readText())
    }
}

@RunWith(RobolectricTestRunner::class)
class ViewAnimatedSwitcherTest {
    @Test
    fun immediateShowAndHideUpdateHidden() {
        val view = View(RuntimeEnvironment.getApplication()).apply { visibility = View.GONE }
        val switcher = ViewAnimatedSwitcher(view)
        // show(true) and hide(true) act at once, so hidden and visibility are checked with no
        // looper step between.
        switcher.show(true)
        assertFalse(switcher.hidden)
        assertEquals(View.VISIBLE, view.visibility)
        switcher.hide(true)
        assertTrue(switcher.hidden)
        assertEquals(View.GONE, view.visibility)
    }
}
