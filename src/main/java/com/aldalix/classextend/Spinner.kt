/*
 * Treats a spinner's selection as text. Reading gives the selected item when it is a String, and
 * writing selects the first adapter item whose toString matches. The listener helpers each assign
 * onItemSelectedListener, so afterTextChanged, onPositionChanged and onPositionSelected replace
 * one another.
 */
package com.aldalix.classextend

import android.widget.Spinner

/**
 * selectedItem 临时封装在了 text 里面
 */
var Spinner.text: String
get() = selectedItem as? String ?: ""
set(v:String) = changeText(v)

fun Spinner.changeText(v:String) {
    adapter?.run {
        for (position in 0 until count) {
            // If no item matches, the selection stays unchanged; a match by toString can still
            // read back as empty when the item is not a String.
            if (v == getItem(position).toString()) {
                setSelection(position)
                break
            }
        }
    }
}

fun Spinner.afterTextChanged(cb: (text:String)->Unit) : Spinner {
    onItemSelectedListener = OnSpinnerTextChangedListener(this, cb)
    return this
}

fun Spinner.onPositionChanged(cb: (position:Int)->Unit) : Spinner {
    onItemSelectedListener = OnSpinnerPositionChangedListener(this, cb)
    return this
}

/**
 * An existing SpinnerListener is reused, so its nothing-selected handler survives; any other
 * listener is replaced.
 */
fun Spinner.onPositionSelected(func:(Int) -> Unit) {
    (onItemSelectedListener as? SpinnerListener ?: SpinnerListener()
        .also { onItemSelectedListener = it })
        .apply { funOnItemSelected = {_,_,i,_-> func(i) } }
}
