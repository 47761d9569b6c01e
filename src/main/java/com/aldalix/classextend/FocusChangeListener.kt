/*
 * Collects up to three focus callbacks through chainable setters; confirm then installs the
 * listener on the owner view and returns that view. On each focus change the general callback runs
 * first, then either the focus or the blur callback. Installing it replaces any listener the view
 * already had.
 */
package com.aldalix.classextend

import android.view.View
import java.lang.ref.WeakReference

class FocusChangeListener(owner: View) : View.OnFocusChangeListener {
    /**
     * The view is held weakly, so if it has been collected before confirm runs, the !! on get()
     * throws.
     */
    private var owner:WeakReference<View> = WeakReference(owner)

    private var cbOnFocusChange : ((view: View, hasFocus: Boolean) -> Unit) ?= null
    private var cbOnBlur : ((view: View) -> Unit) ?= null
    private var cbOnFocus : ((view: View) -> Unit) ?= null

    fun onFocusChange(cb: (view: View, hasFocus: Boolean) -> Unit) : FocusChangeListener {
        cbOnFocusChange = cb
        return this
    }

    fun onBlur(cb: (view: View) -> Unit) : FocusChangeListener {
        cbOnBlur = cb
        return this
    }

    fun onFocus(cb: (view: View) -> Unit) : FocusChangeListener {
        cbOnFocus = cb
        return this
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        cbOnFocusChange?.invoke(v, hasFocus)
        if (hasFocus) {  // 激活时触发
            cbOnFocus?.invoke(v)
        } else {    // 离开时触发
            cbOnBlur?.invoke(v)
        }
    }

    fun confirm() : View {
        owner.get()?.onFocusChangeListener = this
        return owner.get()!!
    }

}
