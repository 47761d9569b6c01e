/*
 * Chainable ValueAnimator extensions: each one either starts the animator or adds one listener,
 * then returns the same animator through apply. Listeners accumulate, and nothing here removes or
 * replaces earlier ones.
 */
package com.aldalix.classextend

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.animation.Animation
import com.aldalix.utils.ViewAnimUpdater

fun ValueAnimator.start2() = apply {
    start()
}

fun ValueAnimator.addUpdateListener2(updater: ViewAnimUpdater) = apply {
    addUpdateListener(updater)
}

fun ValueAnimator.addUpdateListener2(updater: ValueAnimator.AnimatorUpdateListener) = apply {
    addUpdateListener(updater)
}

/**
 * The animator passed to the update callback becomes the lambda's receiver, so animatedValue can
 * be read directly.
 */
fun ValueAnimator.onUpdate(func: ValueAnimator.() -> Unit) = apply {
    addUpdateListener {
        func(it)
    }
}

/**
 * Reified T enables a runtime check: updates whose animatedValue is not a T, such as a Float when
 * T is Int, are skipped.
 */
inline fun <reified T> ValueAnimator.onUpdate2(crossinline func: (T) -> Unit) = apply {
    addUpdateListener {
        val value = it.animatedValue
        if (value is T) func(value)
    }
}

/**
 * Each such helper adds its own AnimatorListener that overrides one callback, so calling onEnd
 * twice runs both functions.
 */
fun ValueAnimator.onRepeat(func: (Animator) -> Unit) = apply {
    addListener(object : AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
            func(animation)
        }
    })
}
fun ValueAnimator.onEnd(func: (Animator) -> Unit) = apply {
    addListener(object : AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            func(animation)
        }
    })
}

fun ValueAnimator.onCancel(func: (Animator) -> Unit) = apply {
    addListener(object : AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
            func(animation)
        }
    })
}
fun ValueAnimator.onStart(func: (Animator) -> Unit) = apply {
    addListener(object : AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            func(animation)
        }
    })
}

fun Animation.listen() = AnimationListenerMaker(this)
