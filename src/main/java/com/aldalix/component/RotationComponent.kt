/*
 * Spins a View continuously and brings it to a gradual stop, optionally fading it out. It uses
 * three lazily built animators that are reused across calls. start and stop read the view's
 * current rotation and alpha, so either can interrupt the other. Durations are scaled to the angle
 * or alpha left to cover, which keeps the speed at one turn per duration.
 */
package com.aldalix.component

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import com.aldalix.classextend.onEnd
import com.aldalix.classextend.onRepeat
import com.aldalix.classextend.onStart
import com.aldalix.classextend.onUpdate
import java.lang.ref.WeakReference
import kotlin.math.abs

public class RotationComponent(target_: View) {

    public companion object {

        public const val DEFAULT_DURATION : Long = 1_000

        public const val STATE_STOPPED = 1

        public const val STATE_ROTATING = 2

        public const val STATE_STOPPING = 3
    }

    private val _target: WeakReference<View> = WeakReference(target_)

    private val _interpolator: LinearInterpolator by lazy { LinearInterpolator() }

    private val _rotatingAnim: ValueAnimator by lazy {

        val anim = ValueAnimator()

        anim.interpolator = _interpolator

        anim.repeatCount = ValueAnimator.INFINITE

        anim
            .onStart {

                _state = STATE_ROTATING
            }
            .onUpdate {

                _target.get()?.rotation = animatedValue as Float
            }
            .onRepeat {

                // The first cycle may begin mid-turn with a shortened duration, and each repeat
                // resets to a full 0 to 360 turn.
                _target.get()?.rotation = 0.0f

                anim.duration = duration

                anim.setFloatValues(0.0f, 360.0f)
            }
    }

    private val _stoppingAnim: ValueAnimator by lazy {

        val anim = ValueAnimator()

        anim.interpolator = _interpolator

        anim
            .onStart {

                _target.get()?.visibility = View.VISIBLE

                _state = STATE_STOPPING
            }
            .onUpdate {

                _target.get()?.rotation = animatedValue as Float
            }
            .onEnd {

                _state = STATE_STOPPED
            }
    }

    private val _alphaAnim: ValueAnimator by lazy {

        val anim = ValueAnimator()

        anim.interpolator = _interpolator

        anim
            .onUpdate {

                _target.get()?.alpha = animatedValue as Float
            }
            .onEnd {

                if (STATE_STOPPED == _state ||
                    STATE_STOPPING == _state) {

                    // Skipped while rotating, so a fade that ends after a restart does not hide
                    // the spinning view.
                    _target.get()?.visibility = visibilityOfStop
                }
            }
    }

    public var duration: Long = DEFAULT_DURATION

    public var visibilityOfStop: Int = View.VISIBLE

    private var _state: Int = STATE_STOPPED

    public val state: Int
        get() = _state

    public val target: View?
        get() = _target.get()

    public val rotating: Boolean
        get() = STATE_ROTATING == state

    public fun start() {

        if (STATE_ROTATING == _state) {

            return
        }

        val target = _target.get() ?: return

        // Folds the up to 720 degrees a stop leaves behind back into one turn, so 450 becomes 90.
        val rotation = target.rotation % 360

        _stoppingAnim.cancel()

        _rotatingAnim.setFloatValues(rotation, 360.0f)

        // From 90 degrees, 270/360 of 1000 ms gives 750 ms, the same speed as the later full
        // turns.
        _rotatingAnim.duration = (((duration) * (360.0f - rotation) / 360.0f).toLong())

        _rotatingAnim.start()

        // Cancelled even at alpha 1, where a stop's fade may still be holding before it fades.
        _alphaAnim.cancel()

        if (target.alpha >= 1.0f) {

            return
        }

        _alphaAnim.setFloatValues(target.alpha, 1.0f)

        _alphaAnim.duration = ((duration) * (abs(target.alpha - 1.0f))).toLong()

        _alphaAnim.start()
    }

    public fun stop() {

        if (STATE_STOPPING == _state) {

            return
        }

        if (STATE_STOPPED == _state) {

            return
        }

        val target = _target.get() ?: return

        val rotation = target.rotation % 360

        _rotatingAnim.cancel()

        // Runs on to 720 so the spin ends upright; from 90 it covers 630 degrees in 1750 ms.
        _stoppingAnim.setFloatValues(rotation, 360.0f * 2.0f)

        _stoppingAnim.duration = (((duration) * (360.0f * 2.0f - rotation) / 360.0f).toLong())

        _stoppingAnim.start()

        // There is no fade when the stopped view stays visible or is already transparent.
        if (target.alpha <= 0.0f ||
            View.VISIBLE == visibilityOfStop) {

            return
        }

        _alphaAnim.cancel()

        // The repeated start value holds the alpha for the first half. At alpha 1 the duration is
        // 2000 ms, so it holds for 1000 ms and fades over the last 1000 ms.
        _alphaAnim.setFloatValues(target.alpha, target.alpha, 0.0f)

        _alphaAnim.duration = (duration + ((duration) * (abs(target.alpha - 0.0f)))).toLong()

        _alphaAnim.start()
    }
}
