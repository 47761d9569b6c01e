/*
 * Lifts a bottom view above the soft keyboard by setting its bottom margin to the keyboard height
 * reported by its own SoftInputWatcher. On hide, it lowers the view to whatever margin is pending.
 * Once a keyboard height has been seen, it takes priority over any height the caller passes in.
 */
package com.aldalix.component

import android.view.View
import android.view.ViewGroup
import com.aldalix.utils.hideSoftInput
import java.lang.ref.WeakReference

class SoftKeyboardRaisedBottomViewComponent(root_:View,bottomView_: View) :SoftInputWatcher.Listener  {

    private var _heightRecord = 0
    val heightRecord get() = _heightRecord
    private var _bottomMargin = 0
    private val _softKeyboardWatcher = SoftInputWatcher(root_)
    private val _bottomView = WeakReference(bottomView_)

    init{
        _softKeyboardWatcher.addListener(this)
    }

    fun raise(tryHeight: Int){
        val height = if(_heightRecord > 0) _heightRecord else tryHeight
        _bottomView.get()?.let{ view->
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = height
                view.layoutParams = it
                view.requestLayout()
            }
        }
    }

    /**
     * With tryHeight, a successful hide leaves the view raised by the chosen height once onHide
     * runs, while a failed one raises it at once; without tryHeight, a failed hide drops the view
     * to margin 0 immediately. Example: recorded 800, tryHeight 600, hide succeeds, so the view
     * stays at 800.
     */
    fun hideSoftKeyboard(tryHeight: Int? = null): Boolean{
        _bottomView.get()?.let{
            var handled = hideSoftInput(it)
            if(tryHeight != null){
                var height = if(_heightRecord > 0) _heightRecord else tryHeight
                if(handled){
                    _bottomMargin = height
                }else{
                    raise(height)
                }
            }else{
                if(!handled) {
                    _bottomMargin = 0
                    onHide()
                }
            }
            return handled
        }
        return false
    }

    override fun onShow(height: Int) {
        _heightRecord = height
        _bottomMargin = 0
        raise(height)
    }

    override fun onHide() {
        _bottomView.get()?.let{ view->
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = _bottomMargin
                view.layoutParams = it
                view.requestLayout()
            }
        }
    }
}
