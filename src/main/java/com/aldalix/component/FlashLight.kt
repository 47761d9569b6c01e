/*
 * Flashes a weakly held view by animating its alpha with one lazily built ValueAnimator. flash()
 * runs the animator over a whole cycle as elapsed milliseconds, and onUpdate turns that time into
 * an alpha by phase. stop(), and a flash that ends shown, reuse the animator to tween alpha
 * directly. _state tells onUpdate how to read the value and tells onEnd what to do next. onStart
 * makes the view VISIBLE on each start, and a flash or hide that finishes hidden sets it GONE.
 */
package com.aldalix.component

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import com.aldalix.classextend.onEnd
import com.aldalix.classextend.onStart
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * 闪光灯。
 *
 */
class FlashLight {

    companion object {
        const val STATE_HIDDEN = 1;
        const val STATE_SHOWN = 2;
        const val STATE_FLASHING = 3;
        const val STATE_SHOWING = 4;
        const val STATE_HIDING = 5;

        const val DEFAULT_DURATION = 1000L;
    }

    constructor(target_: View) {
        _target = WeakReference(target_);
        // Starts as SHOWN only when the view exists and is VISIBLE; a null or already collected
        // view gives HIDDEN.
        _state = if (target?.getVisibility().let { it != null && it == View.VISIBLE }) STATE_SHOWN else STATE_HIDDEN;
    }

    /**
     * Held weakly, and every use is null-safe, so once the view is collected the updates do
     * nothing.
     */
    val    target: View? get() { return _target.get(); }; private val _target: WeakReference<View>;

    private    val    _interpolator: LinearInterpolator by lazy { LinearInterpolator() };

    fun stop() {
        val alpha_start = target?.getAlpha() ?: 0f;
        val alpha_end = if (_endWithShown) 1f else 0f;
        // The duration scales with the alpha distance left. For example, fading out from alpha 0.4
        // with a 250 ms fade-out takes 250 × 0.4 = 100 ms.
        val duration = (if (_endWithShown) _fadeInDuration else _fadeOutDuration) * abs(alpha_start - alpha_end);
        _state = if (_endWithShown) STATE_SHOWING else STATE_HIDING;
        _anim.setFloatValues(alpha_start, alpha_end);
        _anim.repeatCount = 0;
        _anim.duration = duration.toLong();
        _anim.start();
    }

    /**
     * 闪烁。
     *
     * @param endWithShown      结束时是否保持显示。
     * @param repeatCount       重复次数。
     * @param fadeInDuration    渐显的持续时间。单位：毫秒。
     * @param showDuration      完全显示的持续时间。单位：毫秒。
     * @param fadeOutDuration   渐隐的持续时间。单位：毫秒。
     * @param hideDuration      完全隐藏的持续时间。单位：毫秒。
     */
    fun flash(endWithShown: Boolean = false, repeatCount: Int = 3,
              fadeInDuration: Long = DEFAULT_DURATION * 1 / 4, showDuration: Long = DEFAULT_DURATION * 1 / 4,
              fadeOutDuration: Long = DEFAULT_DURATION * 1 / 4, hideDuration: Long = DEFAULT_DURATION * 1 / 4) {
        _endWithShown = endWithShown;

        _anim.cancel();
        _state = STATE_FLASHING;

        _anim.repeatCount = repeatCount;

        _fadeInDuration  = fadeInDuration;
        _showDuration    = showDuration;
        _fadeOutDuration = fadeOutDuration;
        _hideDuration    = hideDuration;

        val duration = fadeInDuration + showDuration + fadeOutDuration + hideDuration
        _anim.setDuration(duration);
        // The animated value is the elapsed time in ms within the cycle. With the defaults it runs
        // from 0 to 1000, and repeatCount adds that many further cycles after the first.
        _anim.setFloatValues(0f, duration.toFloat());

        _anim.start();
    }

    // 闪烁时 pos 为已播放的毫秒数；渐显/渐隐时 pos 即为透明度。
    private    val    onUpdate: (Float) -> Unit = { pos ->
        when (_state) {
            // Phases are tested in order with strict comparisons, so a zero-length phase is
            // skipped. With 250 ms phases, pos 100 gives alpha 0.4 and pos 300 gives 1.
            STATE_FLASHING   -> when { pos < _fadeInDuration -> { target?.setAlpha(pos / _fadeInDuration); }
                                       pos - _fadeInDuration < _showDuration -> { target?.setAlpha(1f); }
                                       // This pos is the offset into the fade-out. With 250 ms
                                       // phases, pos 600 gives offset 100 and alpha (250 − 100) /
                                       // 250 = 0.6.
                                       pos - _fadeInDuration - _showDuration < _fadeOutDuration -> { val pos = pos - _fadeInDuration - _showDuration;  target?.setAlpha((_fadeOutDuration - pos) / _fadeOutDuration); }
                                       pos - _fadeInDuration - _showDuration - _fadeOutDuration < _hideDuration -> { target?.setAlpha(0f); } }
            STATE_SHOWING    -> { target?.setAlpha(pos); }
            STATE_HIDING     -> { target?.setAlpha(pos); }
        }
    };

    private    val    onStart: (Animator) -> Unit = { _ ->
        target?.setVisibility(View.VISIBLE);
    };

    private    val    onEnd: (Animator) -> Unit = { _ ->
        when (_state) {
            STATE_FLASHING   -> {
                if (_endWithShown) {
                    _state = STATE_SHOWING;
                    // Fades from the current alpha up to 1 over the whole fade-in time, whereas
                    // stop() scales its duration by the distance left.
                    _anim.setFloatValues((target?.getAlpha() ?: 0f), 1f);
                    _anim.repeatCount = 0;
                    _anim.setDuration(_fadeInDuration);
                    _anim.start();
                } else {
                    _state = STATE_HIDDEN;
                    target?.setVisibility(View.GONE);
                }
            }
            STATE_HIDING     -> {
                _state = STATE_HIDDEN;
                target?.setVisibility(View.GONE);
            }
        }
    };

    private var _endWithShown = false;
    private var _state = STATE_HIDDEN;
    private var _fadeInDuration = DEFAULT_DURATION * 1 / 4;
    private var _showDuration   = DEFAULT_DURATION * 1 / 4;
    private var _fadeOutDuration= DEFAULT_DURATION * 1 / 4;
    private var _hideDuration   = DEFAULT_DURATION * 1 / 4;

    private val _anim: ValueAnimator by lazy { ValueAnimator()
            .apply {
                // The linear interpolator keeps the animated value proportional to time, which
                // onUpdate needs in order to read pos as milliseconds. RESTART makes each repeat
                // begin again at 0.
                setInterpolator(_interpolator);
                repeatMode = ValueAnimator.RESTART;
                addUpdateListener {
                    (it.animatedValue as? Float)?.let { onUpdate.invoke(it) };
                }
            }
            .onStart { onStart.invoke(it); }
            .onEnd { onEnd.invoke(it); } };

}
