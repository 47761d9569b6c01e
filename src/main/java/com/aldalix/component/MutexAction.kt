package com.aldalix.component

/**
 * Something that can be shown or hidden, of which a MutexActionGroup shows one at a time.
 */
interface MutexAction {
    val hidden: Boolean

    fun show(immediately: Boolean = false)

    fun hide(immediately: Boolean = false)
}
