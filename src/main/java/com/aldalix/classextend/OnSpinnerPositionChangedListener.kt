/*
 * Passes the spinner's selected position to a callback, using -1 when nothing is selected. The
 * spinner is held weakly, and selection events are dropped once it is collected; the
 * nothing-selected case still calls the callback.
 */
package com.aldalix.classextend

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import java.lang.ref.WeakReference

/**
 * 点击 onPositionChange
 * @param cb 相应位置的回调函数，返回 -1 表示无点击位置
 */
internal class OnSpinnerPositionChangedListener(owner_: Spinner, val cb: (position:Int) -> Unit) : AdapterView.OnItemSelectedListener {
    val owner:WeakReference<Spinner> = WeakReference(owner_)

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (owner.get() == null) return
        cb(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        cb(-1)
    }
}
