/*
 * Detects the soft keyboard showing and hiding by watching layout passes of an Activity's content
 * view. It compares the bottom of the visible window frame against a remembered baseline. A shrink
 * of more than a quarter of the screen height counts as the keyboard showing, and registered
 * listeners get onShow with that amount. When the shrink falls back to a quarter or less, they get
 * onHide. The last detected height lives in the companion, so every instance shares it.
 */
package com.aldalix.component

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.aldalix.utils.getScreenHeight
import java.lang.ref.WeakReference

class SoftInputWatcher(activity_: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The view's context must itself be an Activity, or this cast throws.
     */
    constructor(view: View) : this(view.context as Activity)

    companion object {
        // Written only when a show is detected; stays 0 until the first keyboard appears.
        private var recordSoftInputHeight = 0
        private var prevSoftInputHeight = 0
        //record soft input
        fun getSoftInputHeight(): Int {
            return recordSoftInputHeight
        }
    }
    interface Listener {
        fun onShow(height: Int)
        fun onHide()
    }

    private var prevDisplayFrameBottom = 0
    private var showing: Boolean = false
    val activity: WeakReference<Activity>
    private val listeners = mutableListOf<Listener>()
    private val displayFrame = Rect()

    val screenHeight: Int
        get() = this.activity.get()?.let { getScreenHeight(it) } ?: 0

    init {
        activity = WeakReference(activity_)
        (activity.get()!!.window.decorView as ViewGroup).getChildAt(0).viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun addListener(listener: Listener) {
        //防止重复添加
        synchronized(listeners) {
            if(!listeners.contains(listener)) listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener): Boolean {
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }

    fun removeAllListener(listener: Listener) {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    override fun onGlobalLayout() {
        val activity = this.activity.get() ?: return

        activity.window.decorView.getWindowVisibleDisplayFrame(displayFrame)
        // Positive when the visible frame has shrunk since the baseline: with screen height 2000
        // the threshold is 500, so a bottom moving from 2000 to 1200 gives 800 and fires
        // onShow(800).
        val height = prevDisplayFrameBottom - displayFrame.bottom

        if (showing) {
            if (height <= this.screenHeight / 4) {
                for (listener in listeners) {
                    listener.onHide()
                }
                showing = false
            }
        } else {
            if (height > this.screenHeight / 4) {
                recordSoftInputHeight = height
                for (listener in listeners) {
                    listener.onShow(recordSoftInputHeight)
                }
                showing = true
            } else {
                //不髙于屏髙的四分之一不视为正在显示或隐藏键盘
                prevDisplayFrameBottom = displayFrame.bottom
            }
        }
    }
}
