/*
 * Keeps a weakly referenced list of views that the activity's touch handling should leave out, and
 * passes it with each touch event to the hideInputWhenTouchOtherView utility. Interface lets an
 * activity expose its component.
 */
package com.aldalix.component

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

/**
 * Activity 隐藏输入法组件。
 *
 */
open class HideInputActivityComponent {

    fun addDontHideInputView(view: View?) {
        if (view == null)
            return;
        // A view already in the list is not added a second time.
        val exist = _dontHideInputView.find { it.get() == view };
        if (exist != null)
            return;
        _dontHideInputView += WeakReference(view);
    }

    fun removeDontHideInputView(view: View?) {
        if (view == null)
            return;
        _dontHideInputView.removeAll { it.get() == view };
    }

    fun hideInputWhenTouchOtherView(activity: Activity, ev: MotionEvent?) {
        com.aldalix.utils.hideInputWhenTouchOtherView(activity, ev, _dontHideInputView);
    }

    private val _dontHideInputView = mutableListOf<WeakReference<View?>>();

    interface Interface {
        val hideInputActivityComponent: HideInputActivityComponent;
    }
}
