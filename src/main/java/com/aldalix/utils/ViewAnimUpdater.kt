/*
 * Moves a view's alpha, translationY, width and height linearly from start values to target values
 * as an animation fraction advances. The start values are captured once at construction, from
 * from_ or else the view's current state, and only for properties set in to. Each update sets the
 * view properties directly. Size changes rewrite the margin layout params and request a new
 * layout.
 */
package com.aldalix.utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * 视图动画更新器
 */
@Suppress("unused", "MemberVisibilityCanPrivate")
class ViewAnimUpdater(
    private val view: View,
    private val to: ViewAnimData,
    from_: ViewAnimData? = null
) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Only the properties present in to get a start value, so update skips the rest.
     */
    private val _from = ViewAnimData()
    private var _requestLayout: Boolean

    init {
        if (to.alpha != null) {
            _from.alpha = from_?.alpha ?: view.alpha
        }
        if (to.translationY != null) {
            _from.translationY = from_?.translationY ?: view.translationY
        }
        if (to.width != null) {
            _from.width = from_?.width ?: view.width
        }
        if (to.height != null) {
            _from.height = from_?.height ?: view.height
        }
        // Layout work is done only when a size is animated, because alpha and translation need no
        // relayout.
        _requestLayout = to.width != null || to.height != null
    }

    fun update(v: Float) {
        //alpha
        val _alpha_from = _from.alpha
        if (to.alpha != null && _alpha_from != null) {
            // From 0.2 to 1.0 at v 0.5, this gives 0.2 + 0.8 × 0.5 = 0.6.
            view.alpha = _alpha_from + (to.alpha!! - _alpha_from) * v
        }

        //translationY
        if (to.translationY != null && _from.translationY != null) {
            val from = _from.translationY!!
            view.translationY = from + (to.translationY!! - from) * v
        }

        //width height
        if (_requestLayout) {
            // The cast throws if the view's params are not MarginLayoutParams.
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams

            //width
            val w_from = _from.width
            if (to.width != null && w_from != null) {
                // toInt truncates, so from 100 to 300 at v 0.333 gives 166.6, which becomes 166.
                lp.width = ((w_from + (to.width!! - w_from) * v).toInt())
            }

            //height
            val h_from = _from.height
            if (to.height != null && h_from != null) {
                lp.height = (h_from + (to.height!! - h_from) * v).toInt()
            }

            view.layoutParams = lp

            view.requestLayout()
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, such as one made with ofFloat, or this cast
        // throws.
        update(animation.animatedValue as Float)
    }
}
