/*
 * Robolectric tests drive MediaActivity through intent extras, the VideoView's listeners and the
 * paused main looper. Each helper plays a fixed role. start builds and sets up the activity.
 * extras builds the launch intent. idle advances the looper clock so that timed UI updates run.
 * press clicks the way a touch would. The tests cover four things: playing a file opened by
 * openFile, which extra wins, error toasts, and what happens when playback completes.
 */
package com.aldalix.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.FileProvider
import com.aldalix.utils.openFile
import com.aldalix.view.ToggleImageButton
import com.aldalix.xnzx.App
import com.aldalix.xnzx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun start(intent: Intent) = Robolectric.buildActivity(MediaActivity::class.java, intent).setup().get()
    private fun extras(vararg kv: Pair<String, String>) =
        Intent(app, MediaActivity::class.java).apply { kv.forEach { putExtra(it.first, it.second) } }
    /**
     * idleFor advances the main looper's clock by ms and runs every task due by then, so the
     * spinner animation and time labels change only when a test calls this.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun press(v: View) { v.isPressed = true; v.performClick() }
    private fun video(a: MediaActivity): ShadowVideoView = shadowOf(a.findViewById<VideoView>(R.id.video_view))

    @Test
    fun playsFileOpenedByOpenFile() {
        // FileProvider caches its roots statically; Robolectric gives every test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // An .mp4 extension maps to video/mp4, so openFile starts MediaActivity itself. The test
        // replays the intent it recorded.
        openFile(File(app.filesDir, "lesson.mp4"))
        val intent = shadowOf(app).nextStartedActivity
        val a = start(intent)
        val vv = video(a)
        val toggle = a.findViewById<ToggleImageButton>(R.id.btn_toggle_play)
        val spinner = a.findViewById<ImageButton>(R.id.btn_refresh)
        assertEquals(intent.getStringExtra("uri"), vv.videoURIString)
        assertEquals("lesson.mp4", a.findViewById<TextView>(R.id.txt_title).text)
        // The spinner turns while loading, so after 300 ms its rotation has moved past zero.
        idle(300)
        assertTrue(spinner.rotation > 0f)

        // 3725000 ms is 1 h 2 min 5 s, which is shown as "01:02:05". The duration also becomes the
        // seek bar's max.
        vv.setDuration(3725000)
        vv.onPreparedListener.onPrepared(null)
        idle(3000)
        assertEquals(View.GONE, spinner.visibility)
        assertEquals("01:02:05", a.findViewById<TextView>(R.id.txt_total).text)
        assertEquals(3725000, a.findViewById<SeekBar>(R.id.seek_bar).max)

        press(toggle)
        assertTrue(toggle.isChecked)
        assertEquals(ShadowVideoView.START, vv.currentVideoState)
        press(toggle)
        assertFalse(toggle.isChecked)
        assertEquals(ShadowVideoView.PAUSE, vv.currentVideoState)

        val bar = a.findViewById<SeekBar>(R.id.seek_bar)
        bar.progress = 60000
        // Setting progress and then firing the stop-tracking callback acts like releasing a drag,
        // which seeks the player to 60000 ms.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        press(toggle)
        assertEquals(ShadowVideoView.START, vv.currentVideoState)
        assertEquals(60000, a.findViewById<VideoView>(R.id.video_view).currentPosition) // resumed, not rewound
        // Both real time and a looper drain pass before the current-time label is read. 60000 ms
        // reads as "00:01:00".
        Thread.sleep(1200); idle()
        assertEquals("00:01:00", a.findViewById<TextView>(R.id.txt_current).text)

        press(a.findViewById(R.id.btn_top_bar_back))
        assertTrue(a.isFinishing)
    }

    @Test
    fun uriWinsOverUrl() {
        val vv = { i: Intent -> video(start(i)).videoURIString }
        // With only a url extra, the url is played. When a uri is also given, the uri is used.
        assertEquals("http://h/b.mp4", vv(extras("url" to "http://h/b.mp4")))
        assertEquals("content://p/a.mp4", vv(extras("uri" to "content://p/a.mp4", "url" to "http://h/b.mp4")))
    }

    @Test
    fun playerErrorToasts() {
        val vv = video(start(extras("uri" to "content://p/a.mp4")))
        // The toast names the error by its constant name, not by its number.
        vv.onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        idle()
        assertEquals("音视频播放器错误[MEDIA_ERROR_SERVER_DIED]", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun completionRewindsAndUnchecks() {
        val a = start(extras("uri" to "content://p/a.mp4"))
        val toggle = a.findViewById<ToggleImageButton>(R.id.btn_toggle_play)
        press(toggle)
        // The 10000 ms media entry lets the MediaPlayer prepare and seek to 5000. Completion must
        // then rewind it to 0 and uncheck the toggle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.mp4"), ShadowMediaPlayer.MediaInfo(10000, 0))
        val mp = MediaPlayer().apply { setDataSource("a.mp4"); prepare(); seekTo(5000) }
        idle(); assertEquals(5000, mp.currentPosition)
        video(a).onCompletionListener.onCompletion(mp)
        idle()
        assertEquals(0, mp.currentPosition)
        assertFalse(toggle.isChecked)
    }
}
