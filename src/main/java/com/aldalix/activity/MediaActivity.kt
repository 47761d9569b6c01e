/*
 * Plays one video in a VideoView, taking its source and title from the launching intent's extras.
 * A rotating indicator runs from onCreate until onPrepared, which also sets the seek bar maximum
 * to the duration so that all progress values are in milliseconds. While the activity is attached
 * to a window, a timer refreshes the elapsed time, seek position and buffered progress. Completion
 * rewinds the video and unchecks the toggle, and errors become toasts.
 */
package com.aldalix.activity

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.aldalix.base.Timer
import com.aldalix.classextend.showToast
import com.aldalix.component.RotationComponent
import com.aldalix.xnzx.databinding.ActivityMediaBinding

class MediaActivity : AppCompatActivity(),
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private val ui: ActivityMediaBinding by lazy { ActivityMediaBinding.inflate(layoutInflater) }
    private val loadingSign: RotationComponent by lazy {
        RotationComponent(ui.btnRefresh).also { it.visibilityOfStop = View.GONE }
    }

    private val _playerTimer: Timer = Timer()

    /**
     * Splits milliseconds by whole division: 3725000 ms gives sec 3725, hour 1, remainder 125, min
     * 2, sec 5, so the result is "01:02:05".
     */
    private fun msecText(msec: Int): String {
        var sec = msec / 1000
        val hour = sec / 3600
        sec -= hour * 3600
        val min = sec / 60
        sec -= min * 60
        return String.format("%02d:%02d:%02d", hour, min, sec)
    }

    private fun seek(msec: Long) {
        ui.videoView.seekTo(msec.toInt())
    }

    /**
     * Rewinds to zero before starting, so playback begins from the start, and checks the toggle to
     * match.
     */
    private fun play() {
        ui.videoView.seekTo(0)
        ui.videoView.start()
        ui.btnTogglePlay.isChecked = true
    }

    private fun resume() {
        ui.videoView.start()
        ui.btnTogglePlay.isChecked = true
    }

    private fun pause() {
        ui.videoView.pause()
        ui.btnTogglePlay.isChecked = false
    }

    private fun showLoading() {
        loadingSign.start()
    }
    private val isLoading: Boolean get() = loadingSign.rotating
    private fun hideLoading() {
        loadingSign.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ui.root)

        intent.extras?.run {
            // "uri" takes precedence over "url"; if "uri" is present but null, no source is set at
            // all.
            if (containsKey("uri")) {
                getString("uri")?.let {
                    ui.videoView.setVideoURI(Uri.parse(it))
                }
            } else if (containsKey("url")) {
                getString("url")?.let {
                    ui.videoView.setVideoURI(Uri.parse(it))
                }
            }
        }

        intent.extras?.getString("title")?.let {
            ui.txtTitle.text = it
        }

        ui.videoView.setOnPreparedListener(this)
        ui.videoView.setOnCompletionListener(this)
        ui.videoView.setOnErrorListener(this)

        ui.btnTopBarBack.setOnClickListener {
            // Ignores clicks that arrive while the button isn't pressed, such as clicks triggered
            // from code.
            if (!ui.btnTopBarBack.isPressed) return@setOnClickListener
            finish()
        }
        ui.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
            // Seeks only when the drag ends, so moving the thumb doesn't issue a seek at every
            // step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seek(seekBar.progress.toLong())
            }
        })
        ui.btnTogglePlay.setOnClickListener {
            if (!ui.btnTogglePlay.isPressed) return@setOnClickListener
            // The toggle has already flipped when this listener runs, so checked means the user
            // asked to play. At position 0, after opening or after onCompletion rewound, playback
            // goes through play(); otherwise resume() continues from the current spot.
            if (ui.btnTogglePlay.isChecked) {
                if (ui.videoView.currentPosition == 0) play() else resume()
            } else {
                pause()
            }
        }
        showLoading()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Paired with the cancel in onDetachedFromWindow, so the tick only updates views while the
        // activity is attached.
        _playerTimer.schedule(this, 1000, 0, {
            ui.videoView.currentPosition.also {
                ui.txtCurrent.text = msecText(it)
                ui.seekBar.progress = it
                // Buffered position in milliseconds: with a 200000 ms duration and 50 percent
                // buffered, this is 200000 * 50 / 100 = 100000. Multiplying first keeps integer
                // division from truncating to zero.
                ui.seekBar.secondaryProgress = ui.videoView.duration * ui.videoView.bufferPercentage / 100
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        _playerTimer.cancel()
    }

    override fun onPrepared(mp: MediaPlayer?) {
        hideLoading()

        ui.seekBar.max = ui.videoView.duration
        ui.txtTotal.text = msecText(ui.videoView.duration)
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // Rewinding here lets the next toggle press see position 0 and restart through play().
        mp?.seekTo(0)
        ui.btnTogglePlay.isChecked = false
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        when(what) {
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> { showToast("音视频播放器错误[MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK]") }
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> { showToast("音视频播放器错误[MEDIA_ERROR_SERVER_DIED]") }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> { showToast("音视频播放器错误[MEDIA_ERROR_UNKNOWN]") }
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> { showToast("音视频播放器错误[MEDIA_ERROR_TIMED_OUT]") }
            MediaPlayer.MEDIA_ERROR_IO -> { showToast("音视频播放器错误[MEDIA_ERROR_IO]") }
            MediaPlayer.MEDIA_ERROR_MALFORMED -> { showToast("音视频播放器错误[MEDIA_ERROR_MALFORMED]") }
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> { showToast("音视频播放器错误[MEDIA_ERROR_UNSUPPORTED]") }
            else -> { showToast("音视频播放器错误[$what][$extra]") }
        }
        // Returning false marks the error as unhandled, so the platform's default error handling
        // still runs after the toast.
        return false
    }
}
