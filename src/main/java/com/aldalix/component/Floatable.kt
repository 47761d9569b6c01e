/*
 * Keeps a weakly held View as a floating window whose position and size are stored in "geo" units,
 * which are percentages of the width of a reference zone (`forZone`). Requested geometry is
 * clamped to a minimum size and a limitation zone, saved as the normal geometry, and then applied
 * either at once or through `_geoAnim`, which interpolates between the `_src` and `_dst`
 * snapshots. Visibility changes use `_fadeAnim` on the same snapshots' alpha. Maximize, normalize,
 * minimize and close switch `_state` and notify the state listeners, and `geoTo` moves the view
 * only while the state is Normalized.
 */
package com.aldalix.component

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.aldalix.classextend.move
import com.aldalix.classextend.onCancel
import com.aldalix.classextend.onEnd
import com.aldalix.classextend.onStart
import com.aldalix.classextend.removeSelf
import com.aldalix.classextend.resize
import com.aldalix.utils.LogWrapper
import com.aldalix.utils.ZoneProvider
import com.aldalix.utils.ZoneProviderI
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class Floatable(view: View) {
    enum class State { Normalized, Maximized, Minimized, Closed }

    /**
     * Views that carry a Floatable implement this; both bars default to null.
     */
    interface ViewI {
        val floatable: Floatable
        val topBar: View? get() = null
        val bottomBar: View? get() = null
    }

    interface OnStateChangedListener {
        fun onStateChanged(prev:State, curr:State) {}
    }

    /**
     * Only a weak reference is kept here, so every use of `view` must handle null.
     */
    private val _view: WeakReference<View?> = WeakReference(view)
    private var _state: State = State.Normalized
    /**
     * Default bounds in geo units, recomputed on every read from the current normal width and
     * height and `forZone`; with a normal width of 30 it gives x = -28 and w = 100 + 60 - 4 = 156.
     */
    private var _limitation: ZoneProviderI = object : ZoneProviderI {
        private val remain = 2
        override val x: Float get() = -_normalizeGeo.w + remain
        override val y: Float get() = 0f
        override val w: Float get() = size2Geo(forW) + 2*_normalizeGeo.w - remain*2
        override val h: Float get() = size2Geo(forH) + _normalizeGeo.h - remain
    }
    private var _forZone: ZoneProviderI = ZoneProvider()
    private var _maximizedZone: ZoneProviderI = ZoneProvider()
    internal var _src = ViewStatus()
    internal var _dst = ViewStatus()
    private var _normalizeGeo = Geo()
    /**
     * Only w and h are read, by `limitedGeoW`/`limitedGeoH`; 0 lets any non-negative size through.
     */
    private var _minimumGeo = Geo(-9999f, -9999f, 0f, 0f)
    private val _stateChangedListeners: MutableList<OnStateChangedListener> = mutableListOf()

    /**
     * Returns the live Geo instance, so writes to it change the stored normal geometry directly.
     */
    val normalizeGeo: Geo get() = _normalizeGeo
    val limitationL: Float get() = _limitation.left
    val limitationR: Float get() = _limitation.right
    val limitationT: Float get() = _limitation.top
    val limitationB: Float get() = _limitation.bottom
    val forX: Float get() = _forZone.x
    val forY: Float get() = _forZone.y
    val forW: Float get() = _forZone.w
    val forH: Float get() = _forZone.h
    val maximizedX: Float get() = _maximizedZone.x
    val maximizedY: Float get() = _maximizedZone.y
    val maximizedW: Float get() = _maximizedZone.w
    val maximizedH: Float get() = _maximizedZone.h
    val normalized: Boolean get() = _state == State.Normalized
    val minimized: Boolean get() = _state == State.Minimized
    val maximized: Boolean get() = _state == State.Maximized

    fun addOnStateChangedListener(l:OnStateChangedListener?): Floatable {
        if (l == null)
            return this

        // Adds `l` only if no equal listener is already registered, so registering twice delivers
        // each change once.
        _stateChangedListeners.firstOrNull{it == l} ?: _stateChangedListeners.add(l)

        return this
    }

    fun removeOnStateChangedListener(l:OnStateChangedListener?): Floatable {
        _stateChangedListeners.removeAll { it == l }
        return this
    }

    /**
     * Description:
     *   相对比例转换为绝对像素大小
     */
    fun x2Absolute(geo: Float): Float { return forX + geo * 0.01f * forW }
    /**
     * Both axes scale by `forW`, so one geo unit has the same pixel length horizontally and
     * vertically; with forY 100 and forW 1000, `y2Absolute(10)` gives 100 + 10 * 0.01 * 1000 =
     * 200.
     */
    fun y2Absolute(geo: Float): Float { return forY + geo * 0.01f * forW }
    fun size2Absolute(geo: Float): Float { return geo * 0.01f * forW }

    /**
     * Description:
     *   绝对像素大小转换为相对比例
     */
    fun x2Geo(absolute: Float): Float { return (absolute - forX)*100f / forW }
    /**
     * Float division, so a `forW` of 0 yields infinity or NaN instead of throwing.
     */
    fun y2Geo(absolute: Float): Float { return (absolute - forY)*100f / forW }
    fun size2Geo(absolute: Float): Float { return absolute *100f / forW }

    companion object {
        const val Tag = "Floatable"
        val Log = LogWrapper()
        const val geoAnimDuration = 250L
        const val fadeInDuration = 250L
        const val fadeOutDuration = 250L
    }

    private val _interpolator = AccelerateDecelerateInterpolator()
    /**
     * Created on first use; each frame moves `view.alpha` from `_src.alpha` toward `_dst.alpha` by
     * the animated fraction.
     */
    private val _fadeAnim: ValueAnimator by lazy { ValueAnimator.ofFloat(0f, 1f).also {anim->
        anim.addUpdateListener {if (it.animatedValue is Float) {
            val rt = (it.animatedValue as Float)
            view.post {
                view.alpha = _src.alpha + (_dst.alpha - _src.alpha) * rt
            }
        }}
    }.onCancel {
        // A cancelled fade is replaced by another, so a pending close must not run; cancel is
        // reported before end.
        _cbFadeOutEnd = null
    }.onEnd {
        // Runs the action that `fadeOut` stored, once, and then drops it.
        _cbFadeOutEnd?.invoke()
        _cbFadeOutEnd = null
    }}
    internal var _cbFadeOutEnd: (()->Unit)? = null
    /**
     * Each frame blends `_src.geo` into `_dst.geo`, and the same fraction is used for position and
     * size.
     */
    private val _geoAnim: ValueAnimator by lazy { ValueAnimator.ofFloat(0f, 1f).also {anim->
        anim.interpolator = _interpolator
        anim.duration = geoAnimDuration
        anim.addUpdateListener {
            val rt = it.animatedValue as? Float ?: return@addUpdateListener

            updatePosition(rt)
            updateSize(rt)
        }
    }.onStart {
        for (it in _geoAnimListeners) it.onStart(this)
    }.onEnd {
        for (it in _geoAnimListeners) it.onEnd(this)
    }.onCancel {
        for (it in _geoAnimListeners) it.onCancel(this)
    }}
    /**
     * Iteration works on a snapshot, so a listener can remove itself from inside its own callback.
     */
    internal val _geoAnimListeners = CopyOnWriteArrayList<GeoAnimListener>()

    val view: View? get() = _view.get()
    class GeoAnimCallbacks : GeoAnimListener {
        var cbStart: (Floatable)->Unit = { }
        var cbCancel: (Floatable)->Unit = { }
        var cbEnd: (Floatable)->Unit = { }
        override fun onStart(floatable: Floatable) {cbStart(floatable)}
        override fun onCancel(floatable: Floatable) {cbCancel(floatable)}
        override fun onEnd(floatable: Floatable) {cbEnd(floatable)}
    }
    /**
     * Builder that fills one GeoAnimCallbacks; nothing is registered until `confirm` is called,
     * and calling `confirm` twice adds the same listener twice.
     */
    class GeoAnimCallbacksPacker(private val floatable:Floatable) {
        val l = GeoAnimCallbacks()
        fun onStart(cb:(Floatable)->Unit) : GeoAnimCallbacksPacker { l.cbStart = cb; return this }
        fun onCancel(cb:(Floatable)->Unit) : GeoAnimCallbacksPacker { l.cbCancel = cb; return this }
        fun onEnd(cb:(Floatable)->Unit) : GeoAnimCallbacksPacker { l.cbEnd = cb; return this }
        fun confirm(): Floatable { floatable.addGeoAnimListener(l); return floatable }
    }
    fun listenGeoAnim(): GeoAnimCallbacksPacker = GeoAnimCallbacksPacker(this)
    interface GeoAnimListener {
        fun onStart(floatable: Floatable) {}
        fun onCancel(floatable: Floatable){}
        fun onEnd(floatable: Floatable) {}
    }
    /**
     * No duplicate check here, unlike `addOnStateChangedListener`; a listener added twice is
     * called twice.
     */
    fun addGeoAnimListener(geoAnimListener: GeoAnimListener?): Floatable {
        if (geoAnimListener == null)
            return this

        _geoAnimListeners.add(geoAnimListener)
        return this
    }
    fun removeGeoAnimListener(geoAnimListener: GeoAnimListener?): Floatable {
        _geoAnimListeners.removeAll { it == geoAnimListener }
        return this
    }
    /**
     * Reading this creates `_geoAnim` if it does not exist yet.
     */
    val geoAnimRunning: Boolean get() = _geoAnim.isRunning
    /**
     * Interpolates in geo units before converting to pixels: src x 10, dst x 30 and rt 0.5 give
     * geo x 20, which is 200 px when forX is 0 and forW is 1000.
     */
    internal fun updatePosition(rt:Float) {
        setPosition(
            x2Absolute(_src.geo.x + (_dst.geo.x - _src.geo.x) * rt),
            y2Absolute(_src.geo.y + (_dst.geo.y - _src.geo.y) * rt)
        )
    }
    internal fun updateSize(rt:Float) {
        setLayoutParams(
            size2Absolute(_src.geo.w + (_dst.geo.w - _src.geo.w) * rt),
            size2Absolute(_src.geo.h + (_dst.geo.h - _src.geo.h) * rt)
        )
    }
    /**
     * Restarts the fade from the current alpha. Cancelling first also discards any close action
     * stored by `fadeOut`.
     */
    fun fadeIn(): Floatable {
        _fadeAnim.cancel()


        val view = view
            ?: return this

        // Scaled by how much alpha is still missing; alpha 0.4 gives 250 * 0.6 = 150 ms, and alpha
        // 1 gives 0 ms.
        val duration = (fadeInDuration * (1 - view.alpha)).toLong()
        _src.alpha = view.alpha
        _dst.alpha = 1f
        _src.transX = 10f
        _src.transY = 0f
        _dst.transX = 0f
        _dst.transY = 0f
        _fadeAnim.duration = duration
        _fadeAnim.start()

        return this
    }
    /**
     * The listeners, the Closed state and the view removal all wait for the fade-out to end. A
     * later `fadeIn`, from `normalize` or `maximize`, cancels the fade and the close never
     * happens. With no view, nothing runs.
     */
    fun close() {
        fadeOut {
            for (it in _stateChangedListeners)
                it.onStateChanged(_state, State.Closed)

            _state = State.Closed
            view
                ?.removeSelf()
        }
    }
    /**
     * `onEnd` runs only if this fade finishes without being cancelled.
     */
    fun fadeOut(onEnd: () -> Unit = { }): Floatable {
        _fadeAnim.cancel()

        val view = view
            ?: return this

        // Proportional to the remaining alpha; alpha 0.4 gives 100 ms.
        val duration = (fadeOutDuration * view.alpha).toLong()
        this._src.alpha = view.alpha
        _src.transX = 0f
        _src.transY = 0f
        this._dst.alpha = 0f
        _dst.transX = -20f
        _dst.transY = 0f
        _cbFadeOutEnd = onEnd

        _fadeAnim.cancel()
        _fadeAnim.duration = duration
        _fadeAnim.start()

        return this
    }

    fun abortSmoothAnimation(): Floatable {
        _geoAnim.cancel()
        return this
    }

    /**
     * Changes the state without notifying listeners and without moving the view.
     */
    fun setState(state: State): Floatable {
        _state = state
        return this
    }

    /**
     * Converts through the current `forZone`, so call it after `setForZone`. No clamping is
     * applied and the view is not moved.
     */
    fun setNormalRect(x: Float, y: Float, w: Float, h: Float): Floatable {
        _normalizeGeo.x = x2Geo(x)
        _normalizeGeo.y = y2Geo(y)
        _normalizeGeo.w = size2Geo(w)
        _normalizeGeo.h = size2Geo(h)
        return this
    }
    fun setNormalSize(w: Float, h: Float): Floatable {
        _normalizeGeo.w = size2Geo(w)
        _normalizeGeo.h = size2Geo(h)
        return this
    }

    /**
     * Description:
     *   设定“烘托”区域，相对比例以该区域为基准换算
     */
    fun setForZone(x: Float, y: Float, w: Float, h: Float): Floatable {
        // An existing ZoneProvider is updated in place; a custom provider is replaced. Stored geo
        // values keep their numbers, so their pixel meaning changes until the next `geoTo`.
        val forZone = _forZone
        if (forZone is ZoneProvider)
            forZone.set(x, y, w, h)
        else
            _forZone = ZoneProvider(x, y, w, h)

        return this
    }
    fun setForZone(forZone: ZoneProviderI): Floatable {
        _forZone = forZone
        return this
    }
    /**
     * The given zone's left, right, top and bottom are compared against geo values, not pixels.
     */
    fun setLimitation(v: ZoneProviderI): Floatable {
        _limitation = v
        return this
    }

    /**
     * Description:
     *   设定“最大化”区域
     */
    fun setMaximizedZone(x: Float, y: Float, w: Float, h: Float): Floatable {
        // Given in pixels; `maximize` converts it through `geoAbsolute`.
        val maximizedZone = _maximizedZone
        if (maximizedZone is ZoneProvider)
            maximizedZone.set(x, y, w, h)
        else
            _maximizedZone = ZoneProvider(x, y, w, h)

        return this
    }
    fun setMaximizedZone(maximizedZone: ZoneProviderI): Floatable {
        _maximizedZone = maximizedZone
        return this
    }
    
    fun raise() {
        view?.bringToFront()
    }
    /**
     * Pixel variants convert to geo and keep the stored normal size through `moveTo`.
     */
    fun moveAbsolute(x: Float, y: Float, smooth: Boolean = true): Floatable {
        return moveTo(x2Geo(x), y2Geo(y), smooth)
    }
    fun moveAbsoluteX(x: Float, smooth: Boolean = true): Floatable {
        return moveTo(x2Geo(x), _normalizeGeo.y, smooth)
    }
    fun moveAbsoluteY(y: Float, smooth: Boolean = true): Floatable {
        return moveTo(_normalizeGeo.x, y2Geo(y), smooth)
    }
    fun moveX(geoX: Float, smooth: Boolean = true): Floatable {
        return moveTo(geoX, _normalizeGeo.y, smooth)
    }
    fun moveY(geoY: Float, smooth: Boolean = true): Floatable {
        return moveTo(_normalizeGeo.x, geoY, smooth)
    }
    fun moveTo(geoX: Float, geoY: Float, smooth: Boolean = true): Floatable {
        return geoTo(geoX, geoY, _normalizeGeo.w, _normalizeGeo.h, smooth)
    }
    fun resizeTo(geoW: Float, geoH: Float, smooth: Boolean = true): Floatable {
        return geoTo(_normalizeGeo.x, _normalizeGeo.y, geoW, geoH, smooth)
    }
    fun resizeAbsolute(w: Float, h: Float, smooth: Boolean = true): Floatable {
        return resizeTo(size2Geo(w), size2Geo(h), smooth)
    }
    fun resizeAbsoluteW(w: Float, smooth: Boolean = true): Floatable {
        return resizeTo(size2Geo(w), _normalizeGeo.h, smooth)
    }
    fun resizeAbsoluteH(h: Float, smooth: Boolean = true): Floatable {
        return resizeTo(_normalizeGeo.w, size2Geo(h), smooth)
    }
    fun geoAbsolute(x: Float, y: Float, w: Float, h: Float, smooth: Boolean = true): Floatable {
        return geoTo(x2Geo(x), y2Geo(y), size2Geo(w), size2Geo(h), smooth)
    }
    /**
     * Order matters: size is clamped first because the position clamps need the final width and
     * height.
     */
    fun geoTo(geoX_:Float, geoY_:Float, geoW_:Float, geoH_:Float, smooth:Boolean = true): Floatable {
        val geoW = limitedGeoW(geoW_)
        val geoH = limitedGeoH(geoH_)
        // The default limitation reads `_normalizeGeo.w`, which at this point still holds the
        // width from before this call.
        val geoX = limitedGeoX(geoX_, geoW)
        val geoY = limitedGeoY(geoY_, geoH)

        _normalizeGeo.x = geoX
        _normalizeGeo.y = geoY
        _normalizeGeo.w = geoW
        _normalizeGeo.h = geoH
        // In the Maximized or Minimized state the new geometry is only remembered, and `normalize`
        // applies it later.
        if (_state != State.Normalized)
            return this

        _dst.geo.x = geoX
        _dst.geo.y = geoY
        _dst.geo.w = geoW
        _dst.geo.h = geoH

        // Cancelling a running animation notifies its geo listeners with onCancel before the new
        // one starts.
        _geoAnim.cancel()

        val view = this.view ?: return this
        view.bringToFront()
        if (smooth) {
            // The start is taken from where the view is now, so an interrupted animation continues
            // from its current spot without jumping.
            _src.geo.x = x2Geo(view.x)
            _src.geo.y = y2Geo(view.y)
            _src.geo.w = size2Geo(view.width.toFloat())
            _src.geo.h = size2Geo(view.height.toFloat())

            _geoAnim.start()
        } else {
            setPosition(x2Absolute(geoX), y2Absolute(geoY))
            setLayoutParams(size2Absolute(geoW), size2Absolute(geoH))
        }

        return this
    }
    /**
     * The left bound wins if both are broken. With L -28, R 128 and w 30, an x of 110 gives 110 +
     * 30 > 128, so x becomes 98.
     */
    private fun limitedGeoX(geoX_:Float, geoW:Float): Float {
        var geoX = geoX_
        if (geoX < limitationL)
            geoX = limitationL
        else if (geoX + geoW > limitationR)
            geoX = limitationR - geoW

        return geoX
    }
    private fun limitedGeoY(geoY_:Float, geoH:Float): Float {
        var geoY = geoY_
        if (geoY < limitationT)
            geoY = limitationT
        else if (geoY + geoH > limitationB)
            geoY = limitationB - geoH

        return geoY
    }
    /**
     * Only a lower bound is applied; there is no maximum size.
     */
    private fun limitedGeoW(geoW_:Float): Float {
        return if (geoW_ < _minimumGeo.w) _minimumGeo.w else geoW_
    }
    private fun limitedGeoH(geoH_:Float): Float {
        return if (geoH_ < _minimumGeo.h) _minimumGeo.h else geoH_
    }
    private fun setPosition(x: Float, y: Float): Floatable {
        view?.move(x, y)
        return this
    }
    private fun setLayoutParams(w: Float, h: Float): Floatable {
        view?.resize(w, h)
        return this
    }

    fun isMinimized(): Boolean {
        return State.Minimized == _state
    }

    fun isNormalized(): Boolean {
        return State.Normalized == _state
    }

    fun isMaximized(): Boolean {
        return State.Maximized == _state
    }

    /**
     * Description:
     *   重新最大化，窗口已经处于最大化时也重新计算一次最大化的位置与大小
     */
    fun remaximize(smooth: Boolean = true): Floatable {
        // Dropping to Normalized stops `maximize` from returning early. Listeners therefore get
        // (Normalized, Maximized) here.
        if (State.Maximized == _state)
            _state = State.Normalized

        return maximize(smooth)
    }
    /**
     * The check runs before posting, so two calls made before the post runs will both maximize.
     */
    fun maximize(smooth:Boolean = true): Floatable {
        if (isMaximized())
            return this

        // Posted, so the state and geometry change on a later pass of the view's message queue,
        // not during this call.
        view?.post {
            val prevState = _state

            if (isMinimized()) {
                fadeIn()
            }

            val geoX = _normalizeGeo.x;
            val geoY = _normalizeGeo.y;
            val geoW = _normalizeGeo.w;
            val geoH = _normalizeGeo.h;

            val x = maximizedX;
            val y = maximizedY;
            val w = maximizedW;
            val h = maximizedH;

            _geoAnim.cancel();
            _state = State.Normalized;// temporarily normal so that geoAbsolute is not skipped
            // The maximized zone also goes through the minimum-size and limitation clamps.
            geoAbsolute(x, y, w, h, smooth);
            _state = State.Maximized;// geoTo does not move the view while not normalized
            _normalizeGeo.x = geoX;// restore the normal geometry overwritten by geoAbsolute
            _normalizeGeo.y = geoY;
            _normalizeGeo.w = geoW;
            _normalizeGeo.h = geoH;

            // Notified after the state is set, whereas `normalize` notifies before it sets the
            // state.
            for (it in _stateChangedListeners)
                it.onStateChanged(prevState, State.Maximized)
        }

        return this
    }

    /**
     * Description:
     *   恢复为默认的窗口
     */
    fun normalize(smooth: Boolean = true): Floatable {
        // Reapplies the stored normal geometry, which may have been changed through `geoTo` while
        // maximized or minimized, and clamps it again.
        view?.post {
            if (isMinimized())
                fadeIn()

            for (it in _stateChangedListeners)
                it.onStateChanged(_state, State.Normalized)
            _state = State.Normalized

            view?.bringToFront()

            _geoAnim.cancel()
            geoTo(_normalizeGeo.x, _normalizeGeo.y, _normalizeGeo.w, _normalizeGeo.h, smooth)
        }

        return this
    }
    /**
     * Synchronous, unlike `maximize` and `normalize`. The view keeps its geometry and only fades
     * to alpha 0.
     */
    fun minimize(smooth:Boolean = true): Floatable {
        if (isMinimized())
            return this

        fadeOut()

        for (it in _stateChangedListeners)
            it.onStateChanged(_state, State.Minimized)
        _state = State.Minimized
        return this
    }

    /**
     * Values are in geo units and take effect on the next `geoTo`.
     */
    fun setMinimumSize(geoW: Float, geoH: Float): Floatable {
        _minimumGeo.w = geoW
        _minimumGeo.h = geoH
        return this
    }

    data class Geo(
        var x:Float = 0f,
        var y:Float = 0f,
        var w:Float = 0f,
        var h:Float = 0f)
    /**
     * Start or end snapshot shared by both animators: `_fadeAnim` reads alpha and `_geoAnim` reads
     * geo.
     */
    internal class ViewStatus {
        var alpha = 0f
        var transX = 0f
        var transY = 0f
        val geo = Geo()
    }

    init {
        // make view invisible at first then animate show
        view.alpha = 0f

        // Posted so the fade starts after construction, from alpha 0, and so runs the full 250 ms.
        view.post {fadeIn()}
    }
}
