/*
 * Builds an Animation.AnimationListener from up to three lambdas and installs it on the wrapped
 * animation with done, which returns that animation. The callbacks start as no-ops and are read
 * each time an event fires, so setting one after done still changes behaviour.
 */
package com.aldalix.classextend

import android.view.animation.Animation

class AnimationListenerMaker(val animation: Animation) {
    private val listener = object : Animation.AnimationListener {
        var cbAnimationStart: (Animation)->Unit = {}
        var cbAnimationEnd: (Animation)->Unit = {}
        var cbAnimationRepeat: (Animation)->Unit = {}

        override fun onAnimationStart(animation: Animation) {
            cbAnimationStart(animation)
        }
        override fun onAnimationEnd(animation: Animation) {
            cbAnimationEnd(animation)
        }
        override fun onAnimationRepeat(animation: Animation) {
            cbAnimationRepeat(animation)
        }
    }
    fun onAnimationStart(cb: (Animation) -> Unit): AnimationListenerMaker {
        listener.cbAnimationStart = cb
        return this
    }
    fun onAnimationEnd(cb: (Animation) -> Unit): AnimationListenerMaker {
        listener.cbAnimationEnd = cb
        return this
    }
    fun onAnimationRepeat(cb: (Animation) -> Unit): AnimationListenerMaker {
        listener.cbAnimationRepeat = cb
        return this
    }
    /**
     * Animation keeps a single listener, so this replaces any listener set earlier on the same
     * animation.
     */
    fun done(): Animation {
        animation.setAnimationListener(listener)
        return animation
    }
}
