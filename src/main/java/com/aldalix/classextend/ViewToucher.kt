/*
 * Routes a View's touch events to callbacks keyed by MotionEvent action. The registration methods
 * fill the callback map and return this for chaining, and confirm then attaches this object as the
 * view's OnTouchListener. onTouch looks up a callback by the event's action and returns that
 * callback's result. The "True" variants wrap a Unit callback so it always consumes the event.
 */
package com.aldalix.classextend

import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

class ViewToucher(view: View) : View.OnTouchListener {
    private val owner = WeakReference(view)
    /**
     * Each action key holds one callback, so a later registration for the same action replaces the
     * earlier one. Lookups use the full e.action value, so a key matches only events whose action
     * equals it exactly.
     */
    private val callbacks: MutableMap<Int /*ACTION*/, (View, MotionEvent) -> Boolean> = mutableMapOf()

    fun onTouchWhat(action: Int, cb: (View, MotionEvent) -> Boolean): ViewToucher {
        callbacks[action] = cb

        return this
    }

    fun onTouchDown(cb: (View, MotionEvent) -> Boolean): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_DOWN, cb)
    }
    fun onTouchMove(cb: (View, MotionEvent) -> Boolean): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_MOVE, cb)
    }
    fun onTouchUp(cb: (View, MotionEvent) -> Boolean): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_UP, cb)
    }
    fun onTouchCancel(cb: (View, MotionEvent) -> Boolean): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_CANCEL, cb)
    }

    fun onTouchDownTrue(cb: (View, MotionEvent) -> Unit): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_DOWN) { view, motionEvent -> cb(view, motionEvent); true }
    }
    fun onTouchMoveTrue(cb: (View, MotionEvent) -> Unit): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_MOVE) { view, motionEvent -> cb(view, motionEvent); true }
    }
    fun onTouchUpTrue(cb: (View, MotionEvent) -> Unit): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_UP) { view, motionEvent -> cb(view, motionEvent); true }
    }
    fun onTouchCancelTrue(cb: (View, MotionEvent) -> Unit): ViewToucher {
        return onTouchWhat(MotionEvent.ACTION_CANCEL) { view, motionEvent -> cb(view, motionEvent); true }
    }

    /**
     * Registers the same callback under both ACTION_UP and ACTION_CANCEL. This replaces any UP or
     * CANCEL callback registered before it.
     */
    fun onTouchEndTrue(cb: (View, MotionEvent) -> Unit) : ViewToucher {
        onTouchWhat(MotionEvent.ACTION_UP) { view, motionEvent -> cb(view, motionEvent); true }
        onTouchWhat(MotionEvent.ACTION_CANCEL) { view, motionEvent -> cb(view, motionEvent); true }

        return this
    }


    fun confirm(): View {

        // If the view has already been collected, no listener is set and the !! on the next line
        // throws NullPointerException.
        owner.get()?.run {
            setOnTouchListener(this@ViewToucher)
        }

        return owner.get()!!
    }

    override fun onTouch(v: View?, e: MotionEvent?): Boolean {
        if (e == null) {
            return false
        }
        if (v == null) {
            return false
        }

        // performClick runs on every ACTION_UP before dispatch, whether or not an UP callback
        // exists.
        if (e.action == MotionEvent.ACTION_UP) {
            v.performClick()
        }

        // With no callback for the action this returns false, leaving the event unconsumed. For
        // ACTION_DOWN, that means the view stops receiving the rest of the gesture.
        return callbacks[e.action]?.invoke(v, e) ?: false
    }
}
