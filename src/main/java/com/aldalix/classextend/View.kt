/*
 * Kotlin extensions on Android views that register listeners with user-operation logging, adjust
 * layout params, padding and margins, and compute screen positions. The click, long-click and
 * checked-change wrappers log the view's resource entry name from getViewName before calling the
 * supplied callback. The size and margin helpers write into the existing layout params and assign
 * them back so the change applies. They return the view for chaining and do nothing when no
 * params, or no margin params, exist. follow waits for posted passes on both views before it
 * places anything.
 */
package com.aldalix.classextend

import android.graphics.Point
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.aldalix.utils.LogWrapper

private const val TAG_USER_OPERATION = "UserOperation"
private val Log = LogWrapper()

/**
 * Places this view so that its anchor point, given as a fraction of its own size, lands on the
 * target's anchor point. For example, with target x=100, width 200, targetAnchorX 0.5, myAnchorX
 * 0.5 and own width 50, x becomes 100+100-25=175. A percent argument replaces the own size with
 * that fraction of the target's size.
 */
fun View.follow(target: View, myAnchorX: Float, myAnchorY: Float, targetAnchorX: Float, targetAnchorY: Float
               , percentWidth: Float? = null, percentHeight: Float? = null
):View {
        // The nested post runs after both views have processed their queued work, so the widths
        // and heights read here come from measured layout rather than zero.
        post { target.post {
            val w: Float = if (percentWidth == null)  this.width.toFloat() else percentWidth * target.width
            val h: Float = if (percentHeight == null) this.height.toFloat() else percentHeight * target.height
            this.x = target.x + target.width * targetAnchorX - myAnchorX * w
            this.y = target.y + target.height * targetAnchorY - myAnchorY * h
            // Only the dimensions given as percents are fixed, and a single one leaves the other
            // dimension as WRAP_CONTENT.
            if (percentWidth != null && percentHeight != null) {
                this.resize(w, h)
            }
            else if (percentWidth != null) {
                this.resize(w.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            else if (percentHeight != null) {
                this.resize(ViewGroup.LayoutParams.WRAP_CONTENT, h.toInt())
            }
        }}
    return this
}

val View.layoutInflater: LayoutInflater
    get() {
        return LayoutInflater.from(this.context)
    }

/**
 * Each setter rewrites all four paddings and keeps the three untouched sides at their current
 * values.
 */
var View.paddingT: Int
    get() { return this.paddingTop }
    set(v) {
        this.setPadding(this.paddingLeft, v, this.paddingRight, this.paddingBottom)
    }
var View.paddingB: Int
    get() { return this.paddingBottom }
    set(v) {
        this.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, v)
    }

fun getViewName(v: View?): String {
    if (v == null) return "null"
    return try {
        // getResourceName yields "package:type/entry", so the text after the last colon is, for
        // example, "id/ok_button". A view without a resolvable id throws, which falls into the
        // "no_name" branch.
        v.resources.getResourceName(v.id).let{
            it.substring(it.lastIndexOf(":") + 1)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        "no_name"
    }
}

fun View.onLongClicked(l: ((View)->Any?)? ): View {
    setOnLongClickListener {v: View ->
        Log.d(TAG_USER_OPERATION, "[View.onLongClicked] view=${getViewName(v)}")
        // The long click counts as consumed unless the callback explicitly returns false. A null
        // callback or any non-Boolean result returns true.
        val ret = if (l == null) null else l(v)
        if (ret is Boolean) ret
        else true
    }
    return this
}

fun View.onClicked(l: ((View)->Unit)? ): View {
    setOnClickListener {
        Log.d(TAG_USER_OPERATION, "[View.onClicked] view=${getViewName(it)}")
        // With a null callback the click is still logged and the view stays clickable.
        if (l != null) {
            l(it)
        }
    }
    return this
}

fun View.removeSelf() {
    val parent = this.parent
    // A detached view, or one whose parent is not a ViewGroup, is left untouched.
    when (parent) {
        is ViewGroup -> {
            parent.removeView(this)
        }
        else -> {}
    }
}

fun CompoundButton.onChecked(l: (Boolean)->Unit) {
    this.setOnCheckedChangeListener{ _: CompoundButton, isChecked: Boolean ->
        Log.d(TAG_USER_OPERATION, "[CompoundButton.onChecked] view=${getViewName(this)} isChecked=$isChecked")
        l(isChecked)
    }
}

fun CompoundButton.onChecked2(l: (CompoundButton, Boolean)->Unit) {
    this.setOnCheckedChangeListener { v, isChecked ->
        Log.d(TAG_USER_OPERATION, "[CompoundButton.onChecked2] view=${getViewName(v)} isChecked=$isChecked")
        l(v, isChecked)
    }
}

fun CompoundButton.onPressToChecked(l: (CompoundButton, Boolean)->Unit) {
    this.setOnCheckedChangeListener { v, isChecked ->
        Log.d(TAG_USER_OPERATION, "[CompoundButton.onPressToChecked] view=${getViewName(v)} isChecked=$isChecked")
        // The callback runs only while the button is pressed, so a setChecked call made from code
        // outside a touch is logged but skipped.
        if (v.isPressed) {
            l(v, isChecked)
        }
    }
}

fun TextView.onAction(l: ()->Unit) : TextView {
    this.setOnEditorActionListener{ _: TextView, _: Int, _: KeyEvent? ->
        l()
        // Returning false leaves the editor action unconsumed, so the TextView's default action
        // handling still runs.
        false
    }
    return this
}

fun TextView.onAction2(l: (TextView)->Unit) : TextView {
    this.setOnEditorActionListener{ v: TextView, _: Int, _: KeyEvent? ->
        l(v)
        false
    }
    return this
}

fun RecyclerView.onScrolled(cb: (RecyclerView, Int, Int)->Unit) {
    this.addOnScrollListener(object: RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            cb(recyclerView, dx, dy)
        }
    })
}

fun SwipeRefreshLayout.onRefresh(cb: ()->Unit) {
    this.setOnRefreshListener {
        cb()
    }
}

fun RadioGroup.onChecked(cb: (RadioGroup, Int)->Unit) {
    setOnCheckedChangeListener { v, id -> cb(v, id) }
}

fun View.toucher() : ViewToucher = ViewToucher(this)

fun <Ret>RecyclerView.Adapter<*>.checkPosition(func: String, position: Int, defaultRet: Ret, onOK: ()->Ret) : Ret {
    // With itemCount 3, positions 0 to 2 run onOK, while 3 or -1 logs a warning and returns
    // defaultRet.
    return if (position in 0 until itemCount) onOK()
    else {
        Log.w("RecyclerView.Adapter", "$func, position out of range! position = $position, range = [0, $itemCount]")
        defaultRet
    }
}

fun View.screenPos(x: Int = 0, y: Int = 0) : Point {
    val pos = IntArray(2){0}
    this.getLocationOnScreen(pos)
    return Point(pos[0] + x, pos[1] + y)
}

/**
 * If this view is at screen (120, 300) and other is at (20, 100), the result is (100, 200).
 */
fun View.offsetTo(other: View) : Point {
    val pos1 = IntArray(2){0}
    this.getLocationOnScreen(pos1)
    val pos2 = IntArray(2){0}
    other.getLocationOnScreen(pos2)
    return Point(pos1[0] - pos2[0], pos1[1] - pos2[1])
}

fun View.resize(w: Number, h: Number) : View {
    // toInt truncates fractional sizes, so 12.9 becomes 12, and the negative
    // WRAP_CONTENT/MATCH_PARENT constants pass through unchanged. Assigning layoutParams back
    // requests a new layout.
    if (this.layoutParams == null) return this
    val lp = this.layoutParams
    lp.width = w.toInt()
    lp.height = h.toInt()
    this.layoutParams = lp
    return this
}

fun View.move(x: Number, y: Number) {
    this.x = x.toFloat()
    this.y = y.toFloat()
}

fun View.setWidth(v: Number) : View {
    if (this.layoutParams == null) return this
    val lp = this.layoutParams
    lp.width = v.toInt()
    this.layoutParams = lp
    return this
}
fun View.setHeight(v: Number) : View {
    if (this.layoutParams == null) return this
    val lp = this.layoutParams
    lp.height = v.toInt()
    this.layoutParams = lp
    return this
}

/**
 * This is null when the view has no params or its parent uses params without margins, which makes
 * the margin setters no-ops.
 */
val View.marginLayoutParams: ViewGroup.MarginLayoutParams?
    get() = when (val lp =this.layoutParams) {
        is ViewGroup.MarginLayoutParams -> lp
        else -> null
    }

fun View.setMarginTop(v: Number) : View {
    val lp = this.marginLayoutParams ?: return this
    lp.topMargin = v.toInt()
    this.layoutParams = lp
    return this
}
fun View.setMarginBottom(v: Number) : View {
    val lp = this.marginLayoutParams ?: return this
    lp.bottomMargin = v.toInt()
    this.layoutParams = lp
    return this
}
fun View.setMarginLeft(v: Number) : View {
    val lp = this.marginLayoutParams ?: return this
    lp.leftMargin = v.toInt()
    this.layoutParams = lp
    return this
}
fun View.setMarginRight(v: Number) : View {
    val lp = this.marginLayoutParams ?: return this
    lp.rightMargin = v.toInt()
    this.layoutParams = lp
    return this
}

/**
 * Each call wraps this view in a new FocusChangeListener and returns whatever the matching method
 * returns.
 */
fun View.onFocusChange(cb: (View, Boolean) -> Unit) = FocusChangeListener(this).onFocusChange(cb)
fun View.onBlur(cb: (View) -> Unit) = FocusChangeListener(this).onBlur(cb)
fun View.onFocus(cb: (View) -> Unit) = FocusChangeListener(this).onFocus(cb)
