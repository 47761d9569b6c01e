/*
 * Collects one callback per Activity lifecycle event through chained setters. On confirm, it
 * registers a single Application.ActivityLifecycleCallbacks that forwards each event to whatever
 * callback the matching field holds when the event fires. Fields start as the shared no-op
 * lambdas, so events left unset are ignored. The Application is held weakly, and nothing is
 * registered until confirm runs.
 */
package com.aldalix.classextend

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityLifecycleListener (app: Application) {
    companion object {
        /**
         * Shared do-nothing defaults: one for the single-argument events, one for the events that
         * also carry a Bundle.
         */
        val VoidCb0 : (Activity)->Unit = {}
        val VoidCb1 : (Activity, Bundle?)->Unit = { _, _ -> }
    }

    private val _app = WeakReference<Application>(app)
    private var _onActivityCreated: (Activity, Bundle?) -> Unit = VoidCb1
    private var _onActivityStarted: (Activity) -> Unit = VoidCb0
    private var _onActivityResumed: (Activity) -> Unit = VoidCb0
    private var _onActivityPaused: (Activity) -> Unit = VoidCb0
    private var _onActivityStopped: (Activity) -> Unit = VoidCb0
    private var _onActivitySaveInstanceState: (Activity, Bundle?) -> Unit = VoidCb1
    private var _onActivityDestroyed: (Activity) -> Unit = VoidCb0

    /**
     * Each setter replaces the earlier callback for its event rather than adding to it, and
     * returns this for chaining.
     */
    fun onCreated(cb: (Activity, Bundle?)->Unit) : ActivityLifecycleListener {
        _onActivityCreated = cb
        return this
    }
    fun onStarted(cb: (Activity)->Unit) : ActivityLifecycleListener {
        _onActivityStarted = cb
        return this
    }
    fun onResumed(cb: (Activity)->Unit) : ActivityLifecycleListener {
        _onActivityResumed = cb
        return this
    }
    fun onPaused(cb: (Activity)->Unit) : ActivityLifecycleListener {
        _onActivityPaused = cb
        return this
    }
    fun onStopped(cb: (Activity)->Unit) : ActivityLifecycleListener {
        _onActivityStopped = cb
        return this
    }
    fun onSaveInstanceState(cb: (Activity, Bundle?)->Unit) : ActivityLifecycleListener {
        _onActivitySaveInstanceState = cb
        return this
    }
    fun onDestroyed(cb: (Activity)->Unit) : ActivityLifecycleListener {
        _onActivityDestroyed = cb
        return this
    }
    /**
     * The anonymous object reads the fields only when an event fires, so setters called after
     * confirm still take effect. Calling confirm twice registers a second forwarder, and every
     * event then runs its callback twice.
     */
    fun confirm(): Application {
        val activityLifecycleCallbacks = object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                _onActivityCreated(activity, savedInstanceState)
            }
            override fun onActivityStarted(activity: Activity) {
                _onActivityStarted(activity)
            }
            override fun onActivityResumed(activity: Activity) {
                _onActivityResumed(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                _onActivityPaused(activity)
            }
            override fun onActivityStopped(activity: Activity) {
                _onActivityStopped(activity)
            }
            // The framework's non-null outState is passed to a callback typed Bundle?, so the
            // shared two-argument default fits here too.
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                _onActivitySaveInstanceState(activity, outState)
            }
            override fun onActivityDestroyed(activity: Activity) {
                _onActivityDestroyed(activity)
            }
        }
        _app.get()?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // If the Application has already been collected, the line above skips registration and
        // this !! throws NullPointerException.
        return _app.get()!!
    }
}
