/*
 * Turns touches on a dragger view into moves of a floating target, and touches on a resizer view
 * into size changes, using a small state machine of StandBy, Dragging, Resizing, Docked and
 * Pulling. Both touch listeners write the same anchor fields (_fromX, _dragX, _destX and their Y
 * twins) and the same _state, so a resize can be taken over by a drag, and the public getters show
 * whichever gesture ran last. Moves go to the Floatable reached through the weakly held target.
 * Every phase change is sent to the registered OnDraggedListener objects, which CallbackPacker can
 * build from lambdas. Docked is first entered only through dockTo, and leaving it takes either
 * free or a pull that the Undocker approves.
 */
package com.aldalix.component

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.aldalix.classextend.offsetTo
import com.aldalix.classextend.screenPos
import com.aldalix.utils.LogWrapper
import com.aldalix.utils.px2dp
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class Draggable {
    companion object {
        const val TAG = "Draggable"
        /**
         * Logging is switched off on creation; enable this shared wrapper to trace the order of
         * callbacks.
         */
        val Log = LogWrapper().also { it.enabled = false }
    }

    /**
     * The view may become null, in which case initResizer attaches no listener.
     */
    interface ResizerI {
        val view: View?
    }

    interface DraggerI {
        val view: View?
    }

    /**
     * Placeholder with no view, so _resizer is never null before a real resizer is set; replacing
     * it detaches nothing.
     */
    private class InvalidResizer : ResizerI {
        override val view: View? = null
    }

    private class InvalidDragger : DraggerI {
        override val view: View? = null
    }

    /**
     * Holds the view through a WeakReference, so this wrapper does not keep the view alive; view
     * returns null after the view is collected.
     */
    class SimpleResizer(view: View) : ResizerI {
        private val _view = WeakReference(view)
        override val view: View?
            get() = _view.get()
    }

    class SimpleDragger(view: View) : DraggerI {
        private val _view = WeakReference(view)
        override val view: View?
            get() = _view.get()
    }

    interface ViewI {
        val draggable: Draggable
    }

    /**
     * Asked on every move while Pulling; returning true turns the pull into a regular drag.
     */
    interface Undocker {
        fun isUndocking(draggable: Draggable): Boolean
    }

    private var _undocker: Undocker? = null
    /**
     * Last top-left position computed for the target in its parent during a drag or pull, before
     * any resistance is applied.
     */
    private var _destX = 0f
    private var _destY = 0f

    /**
     * Reference position: set on touch down to the target's position and by dockTo to the dock
     * position. Pulls are damped toward it, and cancelled pulls snap back to it.
     */
    private var _fromX = 0f
    private var _fromY = 0f

    /**
     * For the dragger this is the touch point in target coordinates; for the resizer it is the
     * distance from the touch to the resizer's far edges. Both gestures share these fields.
     */
    private var _dragX = 0f
    private var _dragY = 0f

    /**
     * Touch-down point in dragger coordinates, used to measure travel before a gesture starts;
     * updated only when the down is accepted for dragging.
     */
    private var _touchDownX = 0f
    private var _touchDownY = 0f

    /**
     * Copies of the previous down and up, made with MotionEvent.obtain and recycled before they
     * are replaced; the next down is compared against them to spot a double tap.
     */
    private var _firstDown: MotionEvent? = null
    private var _firstUp: MotionEvent? = null

    /**
     * Copy-on-write, so a listener may add or remove listeners while a callback loop is iterating.
     */
    private val _listeners = CopyOnWriteArrayList<OnDraggedListener>()

    private var _enabled = true

    /**
     * Both stay 0 until a dragger with a view is set; with 0, both tests in isDoubleTap fail, so
     * no double tap is reported.
     */
    private var _doubleTapSlopSquare = 0
    private var _doubleTapTimeOut = 0

    /**
     * Docked and Pulling are reached only through the dragger and dockTo; Resizing comes from the
     * resizer and can be taken over by a dragger move.
     */
    private enum class State {
        StandBy, Dragging, Resizing, Docked, Pulling,
    }

    private var _state = State.StandBy

    /**
     * Fraction of the finger's travel that the target follows while pulling out of a dock; 0.3
     * moves it 30 px for 100 px of travel.
     */
    private var _resistanceX = 0.3f
    private var _resistanceY = 0.3f

    private var _dragger: DraggerI = InvalidDragger()
    private var _resizer: ResizerI = InvalidResizer()

    /**
     * Held weakly; once the target is collected, target, floatable and targetView become null and
     * the touch handlers stop acting.
     */
    private val _target: WeakReference<Floatable.ViewI>

    private var _resizable = true

    val target: Floatable.ViewI?
        get() = _target.get()
    val floatable: Floatable?
        get() = _target.get()?.floatable

    val fromX: Float
        get() = _fromX
    val fromY: Float
        get() = _fromY
    /**
     * Reads the live view position and falls back to the reference position when the view is gone.
     */
    val currX: Float
        get() = targetView?.x ?: fromX
    val currY: Float
        get() = targetView?.y ?: fromY
    val destX: Float
        get() = _destX
    val destY: Float
        get() = _destY
    val dragX: Float
        get() = _dragX
    val dragY: Float
        get() = _dragY

    val dragging: Boolean
        get() = _state == State.Dragging
    val resizing: Boolean
        get() = _state == State.Resizing
    val docked: Boolean
        get() = _state == State.Docked

    /**
     * Each Coord getter passes its value through the floatable's x2Geo and gives 0 when there is
     * no floatable.
     */
    val fromCoordX: Float
        get() = floatable?.x2Geo(fromX) ?: 0f
    val fromCoordY: Float
        get() = floatable?.x2Geo(fromY) ?: 0f
    val currCoordX: Float
        get() = floatable?.x2Geo(currX) ?: 0f
    val currCoordY: Float
        get() = floatable?.x2Geo(currY) ?: 0f
    val destCoordX: Float
        get() = floatable?.x2Geo(destX) ?: 0f
    val destCoordY: Float
        get() = floatable?.x2Geo(destY) ?: 0f
    val dragCoordX: Float
        get() = floatable?.x2Geo(dragX) ?: 0f
    val dragCoordY: Float
        get() = floatable?.x2Geo(dragY) ?: 0f

    var resistanceX: Float
        get() = _resistanceX
        set(v) {
            _resistanceX = v
        }
    var resistanceY: Float
        get() = _resistanceY
        set(v) {
            _resistanceY = v
        }

    /**
     * Setting goes through toggleEnabled, which first ends a running drag or resize.
     */
    var enabled: Boolean
        get() = _enabled
        set(v) {
            toggleEnabled(v)
        }
    var disabled: Boolean
        get() = !enabled
        set(v) {
            enabled = !v
        }
    /**
     * A resize needs both the global enabled flag and setResizable(true).
     */
    val resizable: Boolean
        get() = enabled && _resizable
    /**
     * Setting moves the touch listener: the old dragger view loses it and the new one gets it.
     */
    var dragger: DraggerI
        get() = _dragger
        set(v) {
            initDragger(v)
        }
    var resizer: ResizerI
        get() = _resizer
        set(v) {
            initResizer(v)
        }

    fun setResizable(v: Boolean) = apply {
        _resizable = v
    }

    fun setResistance(x: Float, y: Float) = apply {
        _resistanceX = x
        _resistanceY = y
    }

    /**
     * Each call starts a new CallbackPack; nothing is registered until confirm.
     */
    fun listen(): CallbackPacker {
        return CallbackPacker(this)
    }

    /**
     * Duplicates are judged with ==, so an equal listener is kept only once; null is ignored.
     */
    fun addListener(listener: OnDraggedListener?) = apply {
        if (null == listener) return@apply
        val existing = _listeners.firstOrNull { it == listener }
        if (null != existing) return@apply
        _listeners.add(listener)
    }

    fun removeListener(listener: OnDraggedListener?) = apply {
        if (null == listener) return@apply
        _listeners.removeAll { it == listener }
    }

    /**
     * Clears the stored tap events so a tap after docking cannot pair with an earlier one into a
     * double tap. It also makes (x, y) the reference that pulls resist against, then moves the
     * floatable there, animated when smooth is set.
     */
    fun dockTo(x: Float, y: Float, smooth: Boolean) = apply {
        _firstDown?.recycle()
        _firstUp?.recycle()
        _firstDown = null
        _firstUp = null
        _state = State.Docked
        _fromX = x
        _fromY = y
        floatable?.moveAbsolute(x, y, smooth)
        _listeners.forEach { it.onDocked(this) }
    }

    /**
     * Like the other dockTo, but it first forces the floatable to Normalized and also sets its
     * size through geoAbsolute; the dragger moves the target only while it is normalized.
     */
    fun dockTo(x: Float, y: Float, w: Float, h: Float, smooth: Boolean) = apply {
        _firstDown?.recycle()
        _firstUp?.recycle()
        _firstDown = null
        _firstUp = null
        _state = State.Docked
        _fromX = x
        _fromY = y
        floatable?.setState(Floatable.State.Normalized)
        floatable?.geoAbsolute(x, y, w, h, smooth)
        _listeners.forEach { it.onDocked(this) }
    }

    /**
     * Returns to StandBy from any state without moving the target, so the next drag starts
     * undamped; double-tap history is cleared too.
     */
    fun free() = apply {
        _firstDown?.recycle()
        _firstUp?.recycle()
        _firstDown = null
        _firstUp = null
        _state = State.StandBy
        _listeners.forEach { it.onUndocked(this) }
    }

    /**
     * Each of these private helpers sends one phase to every listener in registration order, and
     * logs it when logging is on.
     */
    private fun onPullBegin() {
        Log.d(TAG, "onPullBegin")
        _listeners.forEach { it.onUndockBegin(this) }
    }

    private fun onPulling() {
        Log.d(TAG, "onPulling")
        _listeners.forEach { it.onUndocking(this) }
    }

    private fun onPullCancel() {
        Log.d(TAG, "onPullCancel")
        _listeners.forEach { it.onUndockCancel(this) }
    }

    private fun onPullEnd() {
        Log.d(TAG, "onPullEnd")
        _listeners.forEach { it.onUndockEnd(this) }
    }

    private fun onTap() {
        Log.d(TAG, "onTap")
        _listeners.forEach { it.onTap(this) }
    }

    private fun onTouchBegin() {
        Log.d(TAG, "onTouchBegin")
        _listeners.forEach { it.onTouchBegin(this) }
    }

    private fun onTouching() {
        Log.d(TAG, "onTouching")
        _listeners.forEach { it.onTouching(this) }
    }

    private fun onTouchEnd() {
        Log.d(TAG, "onTouchEnd")
        _listeners.forEach { it.onTouchEnd(this) }
    }

    private fun onDragBegin() {
        Log.d(TAG, "onDragBegin")
        _listeners.forEach { it.onDragBegin(this) }
    }

    private fun onDragging() {
        Log.d(TAG, "onDragging")
        _listeners.forEach { it.onDragging(this) }
    }

    private fun onDragEnd() {
        Log.d(TAG, "onDragEnd")
        _listeners.forEach { it.onDragEnd(this) }
    }

    private fun onResizeBegin() {
        Log.d(TAG, "onResizeBegin")
        _listeners.forEach { it.onResizeBegin(this) }
    }

    private fun onResizing() {
        Log.d(TAG, "onResizing")
        _listeners.forEach { it.onResizing(this) }
    }

    private fun onResizeEnd() {
        Log.d(TAG, "onResizeEnd")
        _listeners.forEach { it.onResizeEnd(this) }
    }

    private fun onDoubleTap() {
        Log.d(TAG, "onDoubleTap")
        _listeners.forEach { it.onDoubleTap(this) }
    }

    /**
     * Without a dragger view no touch listener is attached until the dragger property is set.
     */
    constructor(target: Floatable.ViewI) {
        _target = WeakReference(target)
    }

    constructor(target: Floatable.ViewI, dragger: View) {
        _target = WeakReference(target)
        initDragger(SimpleDragger(dragger))
    }

    /**
     * Attaches both listeners; the resizer acts only when resizable and the floatable is
     * normalized.
     */
    constructor(target: Floatable.ViewI, dragger: View, resizer: View) {
        _target = WeakReference(target)
        initDragger(SimpleDragger(dragger))
        initResizer(SimpleResizer(resizer))
    }

    constructor(target: Floatable.ViewI, dragger: DraggerI) {
        _target = WeakReference(target)
        initDragger(dragger)
    }

    /**
     * Every method has an empty default, so an implementer overrides only the phases it needs.
     */
    interface OnDraggedListener {
        fun onTap(draggable: Draggable) {}
        fun onTouchBegin(draggable: Draggable) {}
        fun onTouching(draggable: Draggable) {}
        fun onTouchEnd(draggable: Draggable) {}
        fun onDragBegin(draggable: Draggable) {}
        fun onDragging(draggable: Draggable) {}
        fun onDragEnd(draggable: Draggable) {}
        fun onUndockBegin(draggable: Draggable) {}
        fun onUndocking(draggable: Draggable) {}
        fun onUndockEnd(draggable: Draggable) {}
        fun onUndockCancel(draggable: Draggable) {}
        fun onDoubleTap(draggable: Draggable) {}
        fun onDocked(draggable: Draggable) {}
        fun onUndocked(draggable: Draggable) {}
        fun onResizeBegin(draggable: Draggable) {}
        fun onResizing(draggable: Draggable) {}
        fun onResizeEnd(draggable: Draggable) {}
    }

    /**
     * Adapts lambdas to OnDraggedListener; each unset slot does nothing.
     */
    class CallbackPack : OnDraggedListener {
        var cbTap: (Draggable) -> Unit = { }
        var cbTouchBegin: (Draggable) -> Unit = { }
        var cbTouching: (Draggable) -> Unit = { }
        var cbTouchEnd: (Draggable) -> Unit = { }
        var cbDragBegin: (Draggable) -> Unit = { }
        var cbDragging: (Draggable) -> Unit = { }
        var cbDragEnd: (Draggable) -> Unit = { }
        var cbUndockBegin: (Draggable) -> Unit = { }
        var cbUndocking: (Draggable) -> Unit = { }
        var cbUndockEnd: (Draggable) -> Unit = { }
        var cbUndockCancel: (Draggable) -> Unit = { }
        var cbDoubleTap: (Draggable) -> Unit = { }
        var cbDocked: (Draggable) -> Unit = { }
        var cbUndocked: (Draggable) -> Unit = { }
        var cbResizeBegin: (Draggable) -> Unit = { }
        var cbResizing: (Draggable) -> Unit = { }
        var cbResizeEnd: (Draggable) -> Unit = { }
        override fun onTap(draggable: Draggable) {
            cbTap.invoke(draggable)
        }

        override fun onTouchBegin(draggable: Draggable) {
            cbTouchBegin.invoke(draggable)
        }

        override fun onTouching(draggable: Draggable) {
            cbTouching.invoke(draggable)
        }

        override fun onTouchEnd(draggable: Draggable) {
            cbTouchEnd.invoke(draggable)
        }

        override fun onDragBegin(draggable: Draggable) {
            cbDragBegin.invoke(draggable)
        }

        override fun onDragging(draggable: Draggable) {
            cbDragging.invoke(draggable)
        }

        override fun onDragEnd(draggable: Draggable) {
            cbDragEnd.invoke(draggable)
        }

        override fun onUndockBegin(draggable: Draggable) {
            cbUndockBegin.invoke(draggable)
        }

        override fun onUndocking(draggable: Draggable) {
            cbUndocking.invoke(draggable)
        }

        override fun onUndockEnd(draggable: Draggable) {
            cbUndockEnd.invoke(draggable)
        }

        override fun onUndockCancel(draggable: Draggable) {
            cbUndockCancel.invoke(draggable)
        }

        override fun onDoubleTap(draggable: Draggable) {
            cbDoubleTap.invoke(draggable)
        }

        override fun onDocked(draggable: Draggable) {
            cbDocked.invoke(draggable)
        }

        override fun onUndocked(draggable: Draggable) {
            cbUndocked.invoke(draggable)
        }

        override fun onResizeBegin(draggable: Draggable) {
            cbResizeBegin.invoke(draggable)
        }

        override fun onResizing(draggable: Draggable) {
            cbResizing.invoke(draggable)
        }

        override fun onResizeEnd(draggable: Draggable) {
            cbResizeEnd.invoke(draggable)
        }
    }


    /**
     * Builder returned by listen(); setting a phase again replaces the earlier lambda for it.
     */
    class CallbackPacker(private val draggable: Draggable) {
        private val callbackPack = CallbackPack()
        fun onTap(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbTap = cb
            return this
        }

        fun onTouchBegin(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbTouchBegin = cb
            return this
        }

        fun onTouching(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbTouching = cb
            return this
        }

        fun onTouchEnd(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbTouchEnd = cb
            return this
        }

        fun onDragBegin(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbDragBegin = cb
            return this
        }

        fun onDragging(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbDragging = cb
            return this
        }

        fun onDragEnd(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbDragEnd = cb
            return this
        }

        fun onUndockBegin(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbUndockBegin = cb
            return this
        }

        fun onUndocking(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbUndocking = cb
            return this
        }

        fun onUndockEnd(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbUndockEnd = cb
            return this
        }

        fun onUndockCancel(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbUndockCancel = cb
            return this
        }

        fun onDoubleTap(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbDoubleTap = cb
            return this
        }

        fun onDocked(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbDocked = cb
            return this
        }

        fun onUndocked(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbUndocked = cb
            return this
        }

        fun onResizeBegin(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbResizeBegin = cb
            return this
        }

        fun onResizing(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbResizing = cb
            return this
        }

        fun onResizeEnd(cb: (Draggable) -> Unit): CallbackPacker {
            callbackPack.cbResizeEnd = cb
            return this
        }

        /**
         * Registers this builder's single pack; calling confirm again adds nothing, because
         * addListener skips an equal entry.
         */
        fun confirm(): Draggable {
            draggable.addListener(callbackPack)
            return draggable
        }
    }

    /**
     * A double tap needs both stored events, a new down within the timeout after the previous up,
     * and the two downs closer than the scaled slop. Distances are compared squared: downs at
     * (10,10) and (13,14) give 9+16 = 25, which is accepted when the squared slop is above 25.
     * Positions are in the dragger view's own coordinates.
     */
    private fun isDoubleTap(
        firstDown: MotionEvent?, firstUp: MotionEvent?, secondDown: MotionEvent?
    ): Boolean {
        if (!enabled) return false
        if (null == firstDown) return false
        if (null == firstUp) return false
        if (null == secondDown) return false

        if (secondDown.eventTime - firstUp.eventTime > _doubleTapTimeOut) {
            return false
        }

        val deltaX = firstDown.x - secondDown.x
        val deltaY = firstDown.y - secondDown.y
        return deltaX * deltaX + deltaY * deltaY < _doubleTapSlopSquare
    }

    fun setUndocker(undocker: Undocker?) = apply {
        _undocker = undocker
    }

    fun setUndocker(func: (Draggable) -> Boolean) =
        setUndocker(object : Undocker {
            override fun isUndocking(draggable: Draggable): Boolean {
                return func(draggable)
            }
        })

    /**
     * Detaches the old view first, then reads the double-tap slop and timeout from the new view's
     * context. If the new dragger has no view, the old one is still detached and the thresholds
     * keep their previous values.
     */
    private fun initDragger(draggerI: DraggerI) {
        if (draggerI == _dragger) return
        _dragger.view?.setOnTouchListener(null)
        _dragger = draggerI
        val view = _dragger.view ?: return
        view.setOnTouchListener { v, event -> _onDraggerTouchListener(v, event) }
        val viewConfiguration = ViewConfiguration.get(view.context)
        _doubleTapSlopSquare = viewConfiguration.scaledDoubleTapSlop.let { it * it }
        _doubleTapTimeOut = ViewConfiguration.getDoubleTapTimeout()
    }

    /**
     * Same swap as initDragger, without the double-tap setup.
     */
    private fun initResizer(resizerI: ResizerI) {
        if (resizerI == _resizer) return
        _resizer.view?.setOnTouchListener(null)
        _resizer = resizerI
        val viewResizer = _resizer.view ?: return
        viewResizer.setOnTouchListener { v, event -> _onResizerTouchListener(v, event) }
    }

    /**
     * Ends a running drag or resize with its end callback before the flag flips, so listeners get
     * an end event for the gesture that disabling interrupts; Docked and Pulling are left as they
     * are.
     */
    private fun toggleEnabled(v: Boolean) {
        when (_state) {
            State.Dragging -> {
                _state = State.StandBy
                onDragEnd()
            }
            State.Resizing -> {
                _state = State.StandBy
                onResizeEnd()
            }
            else -> Unit
        }
        _enabled = v
    }

    // A second pointer going down cancels the gesture.
    private val _onDraggerTouchListener = { _: View, event: MotionEvent ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDraggerTouchDown(event)
            MotionEvent.ACTION_UP -> onDraggerTouchUp(event)
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> onDraggerTouchCancel()
            MotionEvent.ACTION_MOVE -> onDraggerTouchMove(event)
            else -> {
                // Other actions, such as pointer-up or hover, are not consumed.
                false
            }
        }
    }

    /**
     * Mirror of the dragger dispatch for the resizer view; a second pointer also cancels the
     * resize.
     */
    private val _onResizerTouchListener = { _: View, event: MotionEvent ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onResizerTouchDown(event)
            MotionEvent.ACTION_UP -> onResizerTouchUp(event)
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> onResizerTouchCancel()
            MotionEvent.ACTION_MOVE -> onResizerTouchMove(event)
            else -> {
                false
            }
        }
    }

    /**
     * Leaves _state unchanged and only records anchors; the state moves on in onDraggerTouchMove
     * once the finger has travelled far enough.
     */
    private fun onDraggerTouchDown(event: MotionEvent): Boolean {
        val doubleTap = isDoubleTap(_firstDown, _firstUp, event)
        if (doubleTap) {
            onDoubleTap()
            _firstDown?.recycle()
            _firstUp?.recycle()
            _firstDown = null
            _firstUp = null
            // Returning false leaves this down unconsumed, and clearing the history makes a third
            // tap start a new pair.
            return false
        }
        // Any other down is kept as the first tap of a possible double tap, even when dragging is
        // disabled.
        _firstDown?.recycle()
        _firstDown = MotionEvent.obtain(event)

        val dragView = _dragger.view ?: return false
        val target = targetView ?: return false
        // Anchors are taken only when enabled and the floatable is normalized; otherwise the
        // earlier values stay.
        if (enabled) {
            if (floatable?.normalized == true) {
                // _dragX is the touch point in the target's coordinates: with the dragger at
                // offset 20 inside the target and a touch at x 5, _dragX is 25.
                val offset = dragView.offsetTo(target)
                _dragX = event.x + offset.x
                _dragY = event.y + offset.y
                _fromX = target.x
                _fromY = target.y
                _touchDownX = event.x
                _touchDownY = event.y
                onTouchBegin()
            }
        }
        // Returns true even when no anchor was taken, so the MOVE and UP events that follow still
        // reach this listener.
        return true
    }

    private fun onDraggerTouchMove(event: MotionEvent): Boolean {
        if (disabled) return false
        when (_state) {
            // The target follows only while normalized; if that flag drops mid-gesture, the else
            // branch ends the drag or puts a pull back to Docked.
            State.Pulling, State.Dragging -> {
                if (floatable?.normalized == true) {
                    val targetParent = parentView ?: return false
                    val dragger = _dragger.view ?: return false
                    val targetFloatable = floatable ?: return false
                    val offset = dragger.offsetTo(targetParent)
                    // The touch point in parent coordinates minus the anchor gives the target's
                    // top-left. A dragger offset of 100 in the parent, a touch at 15 and _dragX 25
                    // put the target at 90, which keeps the grabbed point under the finger.
                    _destX = offset.x + event.x - _dragX
                    _destY = offset.y + event.y - _dragY
                    onTouching()
                    when (_state) {
                        State.Dragging -> {
                            targetFloatable.moveAbsolute(_destX, _destY, false)
                            onDragging()
                        }
                        State.Pulling -> {
                            // Once the Undocker agrees, the pull ends, a drag begins and the
                            // target animates from its damped spot to the finger.
                            if (_undocker?.isUndocking(this) == true) {
                                onPullEnd()
                                onDragBegin()
                                targetFloatable.moveAbsolute(_destX, _destY, true)
                                onDragging()
                                _state = State.Dragging
                            } else {
                                // Damped move toward the finger: a reference of 100, a destination
                                // of 200 and resistance 0.3 give 130.
                                targetFloatable.moveAbsolute(
                                    _fromX + (_destX - _fromX) * resistanceX,
                                    _fromY + (_destY - _fromY) * resistanceY, false
                                )
                                onPulling()
                            }
                        }
                        else -> {
                            Log.d(TAG, "onDraggerTouchMove with ${_state}")
                        }
                    }
                } else {
                    when (_state) {
                        State.Dragging -> {
                            _state = State.StandBy
                            onDragEnd()
                        }
                        State.Pulling -> {
                            _state = State.Docked
                            onPullCancel()
                        }
                        else -> Unit
                    }
                    return false
                }
                return true
            }

            else -> {
                // Travel is the sum of the horizontal and vertical distances from the touch-down
                // point, converted by px2dp. It must reach 5 before any gesture starts, so small
                // jitter still ends as a tap on UP.
                val travel = px2dp(abs(_touchDownX - event.x) + abs(_touchDownY - event.y))
                if (5f > travel) {
                    return false
                }
                // Crossing the threshold only switches state; the target starts moving on the next
                // MOVE.
                when (_state) {
                    // If the resizer gesture is still in progress, a dragger move turns it into a
                    // drag.
                    State.Resizing -> {
                        onResizeEnd()
                        _state = State.Dragging
                        onDragBegin()
                    }
                    State.Docked -> {
                        _state = State.Pulling
                        onPullBegin()
                    }
                    State.StandBy -> {
                        _state = State.Dragging
                        onDragBegin()
                    }
                    else -> {
                        Log.w(TAG, "onDraggerTouchDown with state: ${_state}!")
                    }
                }
            }
        }

        return true
    }

    /**
     * Ends the touch first, then drops a drag, or snaps a pull back to the reference position and
     * returns it to Docked. The result is false in every case.
     */
    private fun onDraggerTouchCancel(): Boolean {
        onTouchEnd()
        when (_state) {
            State.Dragging -> {
                _state = State.StandBy
                onDragEnd()
            }
            State.Pulling -> {
                onPullCancel()
                val targetFloatable = floatable ?: return false
                targetFloatable.moveAbsolute(_fromX, _fromY, true)
                _state = State.Docked
            }
            else -> Unit
        }
        return false
    }

    /**
     * The up is stored as the end of the first tap for double-tap detection. A gesture that never
     * started a drag or pull counts as a tap, including a touch on a docked target.
     */
    private fun onDraggerTouchUp(event: MotionEvent): Boolean {
        _firstUp?.recycle()
        _firstUp = MotionEvent.obtain(event)
        onTouchEnd()
        when (_state) {
            State.Dragging -> {
                _state = State.StandBy
                onDragEnd()
            }
            State.Pulling -> {
                _state = State.Docked
                onPullCancel()
                floatable?.moveAbsolute(_fromX, _fromY, true)
            }
            else -> {
                onTap()
            }
        }
        return false
    }

    /**
     * Rejected while docked, so a docked target keeps its size; a resize also needs resizable and
     * a normalized floatable.
     */
    private fun onResizerTouchDown(event: MotionEvent): Boolean {
        if (!resizable) return false
        if (floatable?.normalized != true) return false
        if (State.Docked == _state) return false

        val viewResizer = _resizer.view ?: return false
        val target = targetView ?: return false
        viewResizer.offsetTo(target)
        // Distance from the touch to the resizer's right and bottom edges: width 40 and a touch at
        // x 30 give 10. Moves add it back, so the resizer's far edge stays under the finger.
        _dragX = viewResizer.width - event.x
        _dragY = viewResizer.height - event.y
        _state = State.Resizing
        return true
    }

    /**
     * Acts only in Resizing, which only onResizerTouchDown sets; once a dragger move has turned
     * the gesture into a drag, these moves return false.
     */
    private fun onResizerTouchMove(event: MotionEvent): Boolean {
        if (!resizable) return false
        if (floatable?.normalized != true) return false
        if (State.Resizing != _state) return false

        val target = targetView ?: return false
        val viewResizer = _resizer.view ?: return false

        // Width is measured on screen from the target's left edge to the touch. A target at 100, a
        // resizer at 260 and a touch at 30 give 190; adding dragX 10 gives 200, so the target's
        // right edge lands at 300, where the resizer's right edge was.
        val targetPos = target.screenPos()
        val resizerPos = viewResizer.screenPos()
        val newWidth = resizerPos.x + event.x - targetPos.x
        val newHeight = resizerPos.y + event.y - targetPos.y
        val targetFloatable = floatable ?: return false
        targetFloatable.resizeAbsolute(newWidth + dragX, newHeight + dragY, false)
        return true
    }

    /**
     * Cancel and up both end a resize the same way; neither counts as a tap on the resizer.
     */
    private fun onResizerTouchCancel(): Boolean {
        when (_state) {
            State.Resizing -> {
                _state = State.StandBy
                onResizeEnd()
            }
            else -> Unit
        }
        return false
    }

    private fun onResizerTouchUp(event: MotionEvent): Boolean {
        when (_state) {
            State.Resizing -> {
                _state = State.StandBy
                onResizeEnd()
            }
            else -> Unit
        }
        return false
    }

    /**
     * The target must be a View subclass, and its parent a View, for these casts to succeed; a
     * non-View value throws ClassCastException.
     */
    private val targetView: View?
        get() = _target.get() as View?

    private val parentView: View?
        get() = targetView?.parent as View?
}
