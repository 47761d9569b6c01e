/*
 * Animates a ProgressBar's scale to show and hide it, holding the view only through a weak
 * reference. Both public methods flip a shared shown flag, so repeated calls in the same direction
 * do nothing. Each one cancels the animation in _animation and starts a new one from the current
 * scale, so a reversal partway through continues smoothly.
 */
package com.aldalix.component

import android.animation.ValueAnimator
import android.view.View
import android.widget.ProgressBar
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import java.lang.ref.WeakReference

public class ProgressBarComponent(target_: ProgressBar) {

    public companion object {

        public const val showDelay: Long = 1000

        public const val showDuration: Long = 200

        public const val hideDelay: Long = 0

        public const val hideDuration: Long = 200

    }

    private val _target: WeakReference<ProgressBar> = WeakReference(target_)

    private var _animation: ValueAnimator? = null

    private var _isShow: Boolean = false

    init {

        // Starts at scale zero so the bar is unseen until showLoading grows it, whatever its
        // visibility.
        _target.get()?.scaleX = 0.0f

        _target.get()?.scaleY = 0.0f

    }

    public fun showLoading() {

        if (true == _isShow) {

            return
        }

        _isShow = true

        val target = _target.get() ?: return

        _animation?.cancel()

        // Growing from the current scale means a show that interrupts a hide at 0.4 runs from 0.4
        // to 1 instead of jumping.
        val from = target.scaleX

        val to = 1.0f

        val anim = ValueAnimator.ofFloat(from, to)

        anim.duration = showDuration

        // Brief loads that are hidden within this delay never show a bar.
        anim.startDelay = showDelay

        anim.addUpdateListener {

            _target.get()?.scaleX = it.animatedValue as Float

            _target.get()?.scaleY = it.animatedValue as Float
        }

        anim.doOnStart {

            _target.get()?.scaleX = from

            _target.get()?.scaleY = from

            _target.get()?.visibility = View.VISIBLE
        }

        anim.doOnCancel {

            _animation = null
        }

        anim.doOnEnd {

            _animation = null
        }

        anim.start()

        // Stored after the cancel above, so the old animator's cancel listener clearing _animation
        // cannot wipe this reference.
        _animation = anim
    }

    public fun hideLoading() {

        if (false == _isShow) {

            return
        }

        _isShow = false

        val target = _target.get() ?: return

        _animation?.cancel()

        val anim = ValueAnimator.ofFloat(target.scaleX, 0.0f)

        anim.duration = hideDuration

        anim.startDelay = hideDelay

        anim.addUpdateListener {

            _target.get()?.scaleX = it.animatedValue as Float

            _target.get()?.scaleY = it.animatedValue as Float
        }

        anim.doOnCancel {

            _animation = null
        }

        anim.doOnEnd {

            // GONE is set only after a full shrink, and a cancelled hide leaves visibility for the
            // next show to set.
            _target.get()?.visibility = View.GONE

            _animation = null
        }

        anim.start()

        _animation = anim
    }
}
