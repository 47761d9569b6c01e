/*
 * Passes the spinner's selected item to a callback as text, using an empty string when nothing is
 * selected or the item is not a String. The item is read from the weakly held spinner, and the
 * event is skipped once that spinner is gone.
 */
package com.aldalix.classextend

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import java.lang.ref.WeakReference

/**
 * 点击 afterTextChanged
 * @param cb 相应位置的回调函数
 */
internal class OnSpinnerTextChangedListener(owner_: Spinner, val cb: (text:String) -> Unit) : AdapterView.OnItemSelectedListener {
    val owner:WeakReference<Spinner> = WeakReference(owner_)

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val spinner = owner.get() ?: return
        cb(spinner.selectedItem as? String ?: "")
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        cb("")
    }
}
