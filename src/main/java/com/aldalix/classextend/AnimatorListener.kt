/*
 * Gives every Animator.AnimatorListener method an empty default, so implementers override only the
 * events they need.
 */
package com.aldalix.classextend

import android.animation.Animator

interface AnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
