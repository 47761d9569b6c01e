/*
 * Adds a view only if it isn't already a direct child; nested descendants aren't checked.
 */
package com.aldalix.classextend

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

fun ViewGroup.addViewOnce(v: View) {
    if (children.none { it == v })
        addView(v)
}

fun ViewGroup.addViewOnce(v: View, width: Int, height: Int) {
    if (children.none { it == v })
        addView(v, width, height)
}
