/*
 * Implements the selection listener through two replaceable function properties that default to
 * no-ops, so either event can be handled alone; onPositionSelected sets only the item-selected
 * one.
 */
package com.aldalix.classextend

import android.view.View
import android.widget.AdapterView

class SpinnerListener: AdapterView.OnItemSelectedListener{
    var funOnItemSelected: (parent:AdapterView<*>?, view:View?, position:Int, id:Long) -> Unit = {_,_,_,_->}
    var funOnNothingSelected: (parent:AdapterView<*>?) -> Unit = {_->}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = funOnItemSelected(parent, view, position, id)

    override fun onNothingSelected(parent: AdapterView<*>?) = funOnNothingSelected(parent)
}
