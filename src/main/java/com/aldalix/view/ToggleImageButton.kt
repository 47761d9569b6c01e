/*
 * Adds a checked state to an image button that flips on each click, exposes it as a drawable state
 * so selectors can style it, and keeps it across view recreation. A click runs performClick, then
 * toggle, then setChecked, which stores the flag, refreshes the drawables and calls the single
 * stored listener. Changes made in code reach that listener too, and onPressToChecked filters them
 * by isPressed.
 */
package com.aldalix.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton
import com.aldalix.xnzx.R

class ToggleImageButton : AppCompatImageButton, Checkable {
    /**
     * Calls l only if the button reports isPressed at the moment of the change, so changes made
     * while it is not pressed are dropped; null clears the listener.
     */
    fun onPressToChecked(l: ((ToggleImageButton, Boolean) -> Unit)?): ToggleImageButton {
        if (l == null) return onCheckedChanged(null)
        else return onCheckedChanged { button, isChecked -> if (button.isPressed) l.invoke(button, isChecked) }
    }

    /**
     * Adapts a lambda to OnCheckedChangeListener; only one listener is kept, so this replaces any
     * earlier one.
     */
    fun onCheckedChanged(l: ((ToggleImageButton, Boolean) -> Unit)?): ToggleImageButton {
        if (l == null) return setOnCheckedChangeListener(null)
        else return setOnCheckedChangeListener { button, isChecked -> l.invoke(button, isChecked) }
    }

    fun setOnCheckedChangeListener(l: OnCheckedChangeListener?): ToggleImageButton = apply {
        _onCheckedChangeListener = l
    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributeSet(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributeSet(context, attrs)
    }

    private fun initAttributeSet(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleImageButton)
        // The isChecked attribute defaults to unchecked, and no listener is set yet.
        setChecked(typedArray.getBoolean(R.styleable.ToggleImageButton_isChecked, false))
        typedArray.recycle()
    }

    private var _isChecked = false
    private var _onCheckedChangeListener: OnCheckedChangeListener? = null


    override fun isChecked(): Boolean {
        return _isChecked
    }

    override fun toggle() {
        setChecked(!_isChecked)
    }

    /**
     * Does nothing when the value is unchanged, so the listener never hears a repeated value.
     */
    override fun setChecked(checked: Boolean) {
        if (this._isChecked == checked) return
        this._isChecked = checked
        refreshDrawableState()
        _onCheckedChangeListener?.let {
            it.onCheckedChanged(this, _isChecked)
            refreshDrawableState()
        }
    }

    /**
     * Toggles before super.performClick so a click listener already sees the new checked state.
     */
    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    private val _attrIsChecked = intArrayOf(R.attr.isChecked)
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so mergeDrawableStates has room to append the checked attribute.
        val drawableStates = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableStates, _attrIsChecked)
        }
        return drawableStates
    }

    /**
     * Wraps the parent's state only when it is non-null; if it is null, null is returned and the
     * checked flag is not saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        superState?.let {
            val state = SaveState(superState)
            state.isChecked = this._isChecked
            return state
        }
        return superState
    }

    /**
     * A state that is not a SaveState goes straight to the parent. Otherwise the parent part is
     * restored first, and then setChecked runs, which can call the listener.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val savedState = state as? SaveState
        if (savedState == null) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(savedState.superState)
        setChecked(savedState.isChecked)
    }

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(button: ToggleImageButton, isChecked: Boolean)
    }

    internal class SaveState : View.BaseSavedState {
        internal constructor(parcelable: Parcelable) : super(parcelable) {
        }

        internal constructor(parcel: Parcel) : super(parcel) {
            // Reads back the value writeToParcel wrote after the parent's fields, so the read
            // order must match the write order.
            isChecked = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        }

        var isChecked = false

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeValue(this.isChecked)
        }

        companion object {
            /**
             * Exposes CREATOR as a static field, which Parcelable needs in order to rebuild
             * SaveState from a Parcel.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SaveState> =
                object : Parcelable.Creator<SaveState> {
                    override fun createFromParcel(`in`: Parcel): SaveState {
                        return SaveState(`in`)
                    }

                    override fun newArray(size: Int): Array<SaveState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
