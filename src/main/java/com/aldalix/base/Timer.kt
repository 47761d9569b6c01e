/*
 * Runs callbacks once, repeatedly, or as a countdown on top of java.util.Timer, delivering them on
 * the timer's background thread, an Activity's UI thread or a Handler's thread. Each scheduling
 * path first cancels and replaces the underlying timer, records duration, interval and delay, then
 * schedules one of the private TimerTask subclasses. Those tasks hold the Timer and any Activity
 * or Handler only weakly and check them on every run, skipping that run when one is gone (or, for
 * the UI countdown, cancelling). Countdown tasks shrink the shared _remain on the timer thread
 * before the callback and cancel themselves at zero. Fragment and View overloads resolve an
 * Activity and delegate, and companion functions build a fresh Timer and call the matching
 * instance method.
 */
package com.aldalix.base

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

class Timer {
    /**
     * Runs on the java.util.Timer thread and only posts func to the Handler, so the callback
     * executes on whatever thread that Handler's looper belongs to; both the Handler and the
     * owning Timer are weak so a pending task does not keep them alive.
     */
    private class HandlerTimerTask constructor(owner: Timer, handler: Handler, func: (Timer) -> Unit): java.util.TimerTask() {
        companion object {
            const val Tag = "HandlerTimerTask"
        }
        private val func = func
        private val handler = WeakReference(handler)
        private val owner = WeakReference(owner)
        override fun run() {
            //owner null check
            val owner_ = owner.get()?:let{
                Log.w(Tag, "wont work! cause: NsbTimer is recycled")
                return
            }
            //handler null check
            val handler_ = handler.get()?:let{
                Log.w(Tag, "wont work! cause: handler is recycled")
                return
            }
            //post func
            handler_.post { func.invoke(owner_) }
        }
    }
    /**
     * Shares its simple name with java.util.TimerTask inside this class, hence the qualified
     * superclass; func is invoked directly on the timer's background thread, for both
     * singleShot(delay) and schedule(interval).
     */
    private class TimerTask constructor(owner: Timer, func: (Timer) -> Unit): java.util.TimerTask() {
        companion object {
            const val Tag = "InnerTimerTask"
        }
        private val func = func
        private val owner = WeakReference(owner)
        override fun run() {
            //owner null check
            val owner_ = owner.get()?:let{
                Log.w(Tag, "wont work! cause: NsbTimer is recycled")
                return
            }
            //func
            func.invoke(owner_)
        }
    }
    /**
     * Serves single shots and repeating schedules alike; a collected, finishing or destroyed
     * activity only skips this run without cancelling, so a repeating task keeps firing and
     * skipping until Timer.cancel.
     */
    private class UiTimerTask constructor(owner: Timer, activity: Activity, func: (Timer) -> Unit) : java.util.TimerTask() {
        companion object {
            const val Tag = "InnerUiTimerTask"
        }
        private val func = func
        private val activity = WeakReference(activity)
        private val owner = WeakReference(owner)
        override fun run() {
            //activity null check
            val activity_ = activity.get()?:let{
                Log.w(Tag, "wont work! cause: activity is recycled")
                return
            }
            //activity isFinishing check
            if (activity_.isFinishing) {
                Log.w(Tag, "wont work! cause: activity is finished")
                return
            }
            //activity isDestroyed check
            if (activity_.isDestroyed) {
                Log.w(Tag, "wont work! cause: activity is destroyed")
                return
            }
            //owner null check
            val owner_ = owner.get()?:let{
                Log.w(Tag, "wont work! cause: NsbTimer is recycled")
                return
            }
            //runOnUiThread
            activity_.runOnUiThread { func.invoke(owner_) }
        }
    }
    /**
     * Countdown delivered on the timer thread: with duration 1000 and interval 300 the callback
     * sees remain 700, 400, 100, then 100-300 clamps to 0, the fourth call gets 0 and the task
     * cancels.
     */
    private class CountdownTask constructor(owner: Timer, interval: Long, func: (Timer) -> Unit): java.util.TimerTask() {
        companion object {
            const val Tag = "InnerCountdownTask"
        }
        private val func = func
        private val interval = interval
        private val owner = WeakReference(owner)
        override fun run() {
            //owner null check
            val owner_ = owner.get()?:let{
                Log.w(Tag, "wont work! cause: NsbTimer is recycled")
                return
            }
            //will count down
            owner_._remain -= interval;
            if (owner_._remain < 0) owner_._remain = 0;
            //func
            func.invoke(owner_)
            //will finish when remain == 0
            if(owner_._remain <= 0) cancel()
        }
    }
    /**
     * Unlike UiTimerTask, a collected or destroyed activity cancels this task for good, and
     * isFinishing is not checked, so counting continues while the activity finishes.
     */
    private class UiCountdownTask constructor(owner: Timer, activity: Activity, interval: Long, func: (Timer) -> Unit) : java.util.TimerTask() {
        companion object {
            const val Tag = "InnerUiCountdownTask"
        }
        private val func = func
        private val interval = interval
        private val activity = WeakReference(activity)
        private val owner = WeakReference(owner)
        override fun run() {
            //activity null check
            val activity_ = activity.get()?:let{
                Log.w(Tag, "wont work and auto cancel! cause: activity is recycled")
                cancel(); return;
            }
            //activity isDestroyed check
            if (activity_.isDestroyed) {
                Log.w(Tag, "wont work and auto cancel! cause: activity is destroyed")
                cancel(); return;
            }
            //owner null check
            val owner_ = owner.get()?:let{
                Log.w(Tag, "wont work! cause: NsbTimer is recycled")
                return;
            }
            //will count down
            owner_._remain -= interval;
            if (owner_._remain < 0) owner_._remain = 0;
            //runOnUiThread
            activity_.runOnUiThread { func.invoke(owner_) }
            //will finish when remain == 0
            if(owner_._remain <= 0) cancel()
        }
    }
    /**
     * Replaced by cancel(), so this always refers to the timer of the latest scheduling call.
     */
    private var _timer = java.util.Timer()
    /**
     * Only counted down by the countdown tasks; schedule and single shots reset it to 0.
     */
    private var _remain = 0L
    public val remain: Long get() = _remain
    private var _duration = 0L
    public val duration: Long get() = _duration
    private var _interval = 0L
    public val interval: Long get() = _interval
    private var _delay = 0L
    public val delay: Long get() = _delay
    /**
     * Returns the current instance only; the next cancel or scheduling call swaps in a different
     * object.
     */
    public val timer: java.util.Timer get() = _timer
    /**
     * A cancelled java.util.Timer ends its thread and rejects new tasks with
     * IllegalStateException, so a new one is created to keep this Timer reusable; each path that
     * schedules a task calls this first, so a Timer runs at most one task at a time.
     */
    public fun cancel() {
        _timer.cancel()
        _timer = java.util.Timer()
    }
    /**
     * Each function creates a separate Timer, so callers must keep the returned instance to cancel
     * it later.
     */
    public companion object {
        public const val Tag = "NsbTimer"

        public fun countdown(duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer {
            return Timer().countdown(duration, interval, delay, func)
        }

        public fun countdown(activity: Activity?, duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer   {
            return Timer().countdown(activity, duration, interval, delay, func)
        }

        public fun countdown(fragment: Fragment?, duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer {
            return Timer().countdown(fragment, duration, interval, delay, func)
        }

        public fun countdown(view: View?, duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer    {
            return Timer().countdown(view, duration, interval, delay, func)
        }

        public fun singleShot(delay: Long, func: (Timer) -> Unit): Timer {
            return Timer().singleShot(delay, func)
        }

        public fun singleShot(activity: Activity?, delay: Long, func: (Timer) -> Unit): Timer    {
            return Timer().singleShot(activity, delay, func)
        }

        public fun singleShot(fragment: Fragment?, delay: Long, func: (Timer) -> Unit): Timer    {
            return Timer().singleShot(fragment, delay, func)
        }

        public fun singleShot(handler: Handler, delay: Long, func: (Timer) -> Unit): Timer {
            return Timer().singleShot(handler, delay, func)
        }

        public fun singleShot(view: View?, delay: Long, func: (Timer) -> Unit): Timer    {
            return Timer().singleShot(view, delay, func)
        }
    }
    /**
     * Uses java.util.Timer.schedule with a period, which is fixed-delay (late runs push later ones
     * back) and throws IllegalArgumentException for a negative delay or an interval of 0 or less.
     */
    public fun countdown(duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer {
        //reset
        cancel()
        //_remain and _duration
        _remain = duration
        _duration = duration
        //_interval and _delay
        _interval = interval
        _delay = delay
        //schedule
        _timer.schedule(CountdownTask(this, interval, func), delay, interval)
        //return this
        return this
    }
    /**
     * cancel() runs before the null check, so passing a null activity stops any current task and
     * leaves nothing scheduled.
     */
    public fun countdown(activity: Activity?, duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer   {
        //reset
        cancel()
        //activity null check
        if (null == activity) {
            Log.w(Tag, "countdown wont work! cause: activity == null")
            return this
        }
        //_remain and _duration
        _remain = duration
        _duration = duration
        //_interval and _delay
        _interval = interval
        _delay = delay
        //schedule
        _timer.schedule(UiCountdownTask(this, activity, interval, func), delay, interval)
        //return this
        return this
    }
    /**
     * Returns before any cancel when no activity is attached, so a task scheduled earlier on this
     * Timer keeps running.
     */
    public fun countdown(fragment: Fragment?, duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer {
        //activity null check
        val activity = fragment?.activity;
        if (null == activity) {
            Log.w(Tag, "countdown wont work! cause: fragment.activity == null")
            return this
        }
        return countdown(activity, duration, interval, delay, func)
    }
    /**
     * The safe cast yields null whenever the view's context is not itself an Activity, in which
     * case only a warning is logged.
     */
    public fun countdown(view: View?, duration: Long, interval: Long, delay: Long = 0, func: (Timer) -> Unit): Timer    {
        //activity null check
        val activity = view?.context as? Activity;
        if (null == activity) {
            Log.w(Tag, "countdown wont work! cause: view.context == null")
            return this
        }
        return countdown(activity, duration, interval, delay, func)
    }
    /**
     * Fires once after delay on the timer's background thread; a negative delay makes
     * java.util.Timer throw IllegalArgumentException.
     */
    public fun singleShot(delay: Long, func: (Timer) -> Unit): Timer {
        //clean
        resetSingleShot()
        //_delay
        _delay = delay
        //schedule
        _timer.schedule(TimerTask(this, func), delay)
        //return this
        return this
    }
    /**
     * The null check comes before resetSingleShot, so a null activity leaves any earlier task on
     * this Timer untouched.
     */
    public fun singleShot(activity: Activity?, delay: Long, func: (Timer) -> Unit): Timer    {
        //activity null check
        if (null == activity) {
            Log.w(Tag, "singleShot wont work! cause: activity == null")
            return this
        }
        //clean
        resetSingleShot()
        //_delay
        _delay = delay
        //schedule
        _timer.schedule(UiTimerTask(this, activity, func), delay)
        //return this
        return this
    }
    public fun singleShot(fragment: Fragment?, delay: Long, func: (Timer) -> Unit): Timer {
        //activity null check
        val activity = fragment?.activity;
        if (null == activity) {
            Log.w(Tag, "singleShot wont work! cause: fragment.activity == null")
            return this
        }
        return singleShot(activity, delay, func)
    }
    /**
     * func runs on the Handler's thread; if the Handler or this Timer has been collected by then,
     * the run only logs.
     */
    public fun singleShot(handler: Handler?, delay: Long, func: (Timer) -> Unit): Timer {
        //null check
        if (null == handler) {
            Log.w(Tag, "singleShot wont work! cause: handler == null")
            return this
        }
        //clean
        resetSingleShot()
        //_delay
        _delay = delay
        //schedule
        _timer.schedule(HandlerTimerTask(this, handler, func), delay)
        //return this
        return this
    }
    public fun singleShot(view: View?, delay: Long, func: (Timer) -> Unit): Timer   {
        //activity null check
        val activity = view?.context as? Activity;
        if (null == activity) {
            Log.w(Tag, "singleShot wont work! cause: view.context == null")
            return this
        }
        return singleShot(activity, delay, func)
    }
    /**
     * Repeats every interval until cancel(); remain and duration are zeroed because no countdown
     * is kept, and interval must be positive for java.util.Timer.
     */
    public fun schedule(interval: Long, delay: Long = 0, function: (Timer) -> Unit): Timer {
        //reset
        cancel()
        //_remain and _duration
        _remain = 0
        _duration = 0
        //_interval and _delay
        _interval = interval
        _delay = delay
        //schedule
        _timer.schedule(TimerTask(this, function), delay, interval)
        //return this
        return this
    }
    /**
     * The UiTimerTask never cancels itself, so after the activity goes away runs keep being
     * skipped on schedule until cancel() is called.
     */
    public fun schedule(activity: Activity?, interval: Long, delay: Long = 0, function: (Timer) -> Unit): Timer   {
        //reset
        cancel()
        //activity null check
        if (null == activity) {
            Log.w(Tag, "schedule wont work! cause: activity == null")
            return this
        }
        //_remain and _duration
        _remain = 0
        _duration = 0
        //_interval and _delay
        _interval = interval
        _delay = delay
        //schedule
        _timer.schedule(UiTimerTask(this, activity, function), delay, interval)
        //return this
        return this
    }
    /**
     * No default for delay here, unlike the Activity overload, so callers must always pass it.
     */
    public fun schedule(fragment: Fragment?, interval: Long, delay: Long, func: (Timer) -> Unit): Timer    {
        //activity null check
        val activity = fragment?.activity;
        if (null == activity) {
            Log.w(Tag, "schedule wont work! cause: fragment.activity == null")
            return this
        }
        return schedule(activity, interval, delay, func)
    }
    public fun schedule(view: View?, interval: Long, delay: Long, func: (Timer) -> Unit): Timer {
        //activity null check
        val activity = view?.context as? Activity;
        if (null == activity) {
            Log.w(Tag, "schedule wont work! cause: view.context == null")
            return this
        }
        return schedule(activity, interval, delay, func)
    }
    /**
     * Clears countdown and repeat state before a single shot; _delay is left for the caller to
     * set.
     */
    private fun resetSingleShot() {
        //reset
        cancel()
        //_remain and _duration
        _remain = 0
        _duration = 0
        //_interval
        _interval = 0
    }
}
