/*
 * Animates one view between a shown and a hidden look, each described by a ViewAnimData, and
 * reports each switch through optional callbacks. The MutexAction show and hide calls lead into
 * showView and hideView. These cancel any pending timer and running animator, run a start hook,
 * then either drive a ViewAnimUpdater at fraction 1 at once or run it from a 0-to-1 ValueAnimator
 * that calls an end hook when done. showThenHide arms a one-shot timer in the show end hook so the
 * view hides again later.
 */
package com.aldalix.utils

import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import com.aldalix.base.Timer
import com.aldalix.classextend.addUpdateListener2
import com.aldalix.classextend.onEnd
import com.aldalix.classextend.start2
import com.aldalix.component.MutexAction

 /**
  * When hidden is not passed, it is true when the view is anything but VISIBLE at construction; a
  * null showState or hideState keeps the alpha-only fallback fields.
  */
 open class ViewAnimatedSwitcher(
    private val _view:View,
    showState: ViewAnimData? = defaultShowState,
    hideState: ViewAnimData? = defaultHideState,
    hidden: Boolean = _view.visibility!= View.VISIBLE ) : MutexAction {

    companion object {
        /**
         * Getters build a new ViewAnimData on each access, so every switcher gets its own default
         * instance.
         */
        val defaultShowState get() = ViewAnimData(alpha = 1f, translationY = -0f, beginVisibility = View.VISIBLE)
        val defaultHideState get() = ViewAnimData(alpha=0f, translationY = -20f, endVisibility = View.GONE)
    }

    /**
     * Fallback states, used only when the constructor receives null for the matching state.
     */
    private var _showState:ViewAnimData = ViewAnimData(alpha = 1f)

    private var _hideState:ViewAnimData = ViewAnimData(alpha = 0f)

    private var _onShow:((self:ViewAnimatedSwitcher, immediately:Boolean)->Unit)? = null
    private var _onHide:((self:ViewAnimatedSwitcher, immediately:Boolean)->Unit)? = null

    private var _onBeforeShow:((self:ViewAnimatedSwitcher, immediately:Boolean)->Any?)? = null
    private var _onBeforeHide:((self:ViewAnimatedSwitcher, immediately:Boolean)->Any?)? = null

    private var _anim: ValueAnimator? = null
    private var _duration:Int = 1000
    private var _timer: Timer? = null
    /**
     * Set by showThenHide and read once in onShowAnimationEnd to arm the auto-hide timer.
     */
    private var _showThenHide = false
    var hideState:ViewAnimData
    get() = _hideState
    set(v){
        _hideState = v
    }
    var showState:ViewAnimData
    get() = _showState
    set(v){
        _showState = v
    }

    private var _hidden:Boolean = hidden

    override val hidden:Boolean
    get() = _hidden

    /**
     * Runs after the field initializers, so a null argument leaves the alpha-only fallback in
     * place.
     */
    init {
        _showState = showState ?: _showState
        _hideState = hideState ?: _hideState
    }

    /**
     * The flag is set after show() because showView clears it. The duration also persists:
     * showThenHide(500) followed by showThenHide() waits 500 again.
     */
    fun showThenHide(duration:Int = _duration){
        show()
        _duration = duration
        _showThenHide = true
    }

    fun setOnShow(func:(self:ViewAnimatedSwitcher, immediately:Boolean)->Unit):ViewAnimatedSwitcher{
        _onShow = func
        return this
    }

    fun setOnHide(func:(self:ViewAnimatedSwitcher, immediately:Boolean)->Unit):ViewAnimatedSwitcher{
        _onHide = func
        return this
    }

    fun setOnBeforeShow(func:(self:ViewAnimatedSwitcher, immediately:Boolean)->Any?):ViewAnimatedSwitcher{
        _onBeforeShow = func
        return this
    }

    fun setOnBeforeHide(func:(self:ViewAnimatedSwitcher, immediately:Boolean)->Any?):ViewAnimatedSwitcher{
        _onBeforeHide = func
        return this
    }

    // The wrapped callback returns null, so it never replaces the show state
    fun setOnBeforeShow2(func:(self:ViewAnimatedSwitcher, immediately:Boolean)->Unit):ViewAnimatedSwitcher{
        _onBeforeShow = { self, immediately ->
            func(self, immediately)
            null
        }
        return this
    }

    // The wrapped callback returns null, so it never replaces the hide state
    fun setOnBeforeHide2(func:(self:ViewAnimatedSwitcher, immediately:Boolean)->Unit):ViewAnimatedSwitcher{
        _onBeforeHide = { self, immediately ->
            func(self, immediately)
            null
        }
        return this
    }

    override fun show(immediately:Boolean){
        showView(immediately)
    }
    override fun hide(immediately:Boolean){
        hideView(immediately)
    }

    private fun showView(immediately: Boolean = false) {

        // Every show or hide drops a pending auto-hide and the running animator, so only the
        // newest transition drives the view.
        _timer?.cancel()
        _timer = null
        _showThenHide = false

        _anim?.cancel()
        _anim = null
        onShowAnimationStart(immediately)

        var updater = ViewAnimUpdater(_view, _showState)
        // The flag flips before the animation finishes, so hidden reports the target state during
        // the transition.
        _hidden = false
        if (immediately) {

            updater.update(1f)
            onShowAnimationEnd(immediately)
            return
        }

        _anim = ValueAnimator.ofFloat(0f, 1f).onEnd(){
            onShowAnimationEnd(immediately)
        }.addUpdateListener2(updater)
            .start2()
    }

    private fun hideView(immediately: Boolean = false) {
        _timer?.cancel()
        _timer = null
        _showThenHide = false

        _anim?.cancel()
        _anim = null
        onHideAnimationStart(immediately)

        var updater = ViewAnimUpdater(_view, _hideState)
        _hidden = true
        if (immediately) {
            updater.update(1f)
            onHideAnimationEnd(immediately)
            return
        }

        _anim = ValueAnimator.ofFloat(0f, 1f).onEnd(){
            onHideAnimationEnd(immediately)
        }.addUpdateListener2(updater)
            .start2()
    }

    private fun onShowAnimationStart(immediately: Boolean) {
            if(_showState.beginVisibility!= null)  _view.visibility = _showState.beginVisibility!!
            // Begin visibility comes from the state in place before the callback. A ViewAnimData
            // returned here replaces the show state for this and every later show.
            val ret = _onBeforeShow?.invoke(this, immediately)
            if (ret is ViewAnimData) {
                _showState = ret
            }
            // Raises the view above its siblings while it is shown.
            _view.bringToFront()
    }

    private fun onShowAnimationEnd(immediately: Boolean) {
        _onShow?.invoke(this, immediately)
        _anim = null
        if(_showState.endVisibility!= null) _view.visibility = _showState.endVisibility!!
        if (_showThenHide) {
            _showThenHide = false
            _timer?.cancel()
            _timer = null
            // Requires the view's context to be an Activity. When the timer fires, hide() runs
            // hideView, which also clears this timer.
            _timer = Timer().singleShot(_view.context as Activity, _duration.toLong()) {
                hide()
            }
        }
    }

    private fun onHideAnimationStart(immediately: Boolean) {
            // Unlike the show path, the callback runs before begin visibility, so a replacement
            // hide state's beginVisibility is the one applied.
            val ret = _onBeforeHide?.invoke(this,immediately)
            if (ret is ViewAnimData) {
                _hideState = ret
            }
            if(_hideState.beginVisibility!= null) _view.visibility = _hideState.beginVisibility!!
    }

    private fun onHideAnimationEnd(immediately: Boolean) {
        _onHide?.invoke(this, immediately)
        _anim = null
        // With the default hide state, the view becomes GONE only after the fade ends.
        if(_hideState.endVisibility!= null) _view.visibility = _hideState.endVisibility!!
    }
}
