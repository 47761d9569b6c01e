/*
 * Lets animation callbacks be set by chaining on a ViewPropertyAnimator. Each setter stores a
 * lambda and returns the wrapper, and the four AnimatorListener overrides pass each event on to
 * its stored lambda. Call confirm or start last: each installs this wrapper as the animator's
 * listener and returns the animator, and start also starts it.
 */
package com.aldalix.classextend

import android.animation.Animator
import android.view.ViewPropertyAnimator
import java.lang.ref.WeakReference

class ViewPropertyAnimatorListenerWrapper(target_: ViewPropertyAnimator) : Animator.AnimatorListener {

    /**
     * The animator is held weakly, so confirm and start throw NullPointerException if it has
     * already been collected.
     */
    private val target = WeakReference(target_)

    /**
     * Each callback defaults to an empty lambda, so an event with no callback set is ignored.
     * Setting one again replaces the earlier one.
     */
    private var cbOnAnimationRepeat: (Animator) -> Unit = {}
    private var cbOnAnimationEnd: (Animator) -> Unit = {}
    private var cbOnAnimationCancel: (Animator) -> Unit = {}
    private var cbOnAnimationStart: (Animator) -> Unit = {}

    override fun onAnimationRepeat(animation: Animator) {
        cbOnAnimationRepeat(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        cbOnAnimationEnd(animation)
    }

    override fun onAnimationCancel(animation: Animator) {
        cbOnAnimationCancel(animation)
    }

    override fun onAnimationStart(animation: Animator) {
        cbOnAnimationStart(animation)
    }


    /**
     * on事件
     */
    fun onAnimationRepeat(cb: (Animator) -> Unit): ViewPropertyAnimatorListenerWrapper {
        cbOnAnimationRepeat = cb

        return this
    }

    /**
     * on事件
     */
    fun onAnimationEnd(cb: (Animator) -> Unit): ViewPropertyAnimatorListenerWrapper {
        cbOnAnimationEnd = cb

        return this
    }

    /**
     * on事件
     */
    fun onAnimationCancel(cb: (Animator) -> Unit): ViewPropertyAnimatorListenerWrapper {
        cbOnAnimationCancel = cb

        return this
    }

    /**
     * on事件
     */
    fun onAnimationStart(cb: (Animator) -> Unit): ViewPropertyAnimatorListenerWrapper {
        cbOnAnimationStart = cb

        return this
    }

    /**
     * 确认联系, 还原初始对象
     */
    fun confirm(): ViewPropertyAnimator {
        return target.get()!!.apply {
            // setListener replaces any listener already set on this animator.
            setListener(this@ViewPropertyAnimatorListenerWrapper)
        }
    }

    /**
     * 确认联系, 并开始动画
     */
    fun start(): ViewPropertyAnimator {
        return target.get()!!.apply {
            setListener(this@ViewPropertyAnimatorListenerWrapper)
        }.also {
            it.start()
        }
    }

}
