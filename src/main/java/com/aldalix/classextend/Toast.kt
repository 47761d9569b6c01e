/*
 * Shows short messages: overlay views added on top of an Activity's content and stacked by named
 * group, plus system Toast messages. Each showing path goes through runOnUi, which needs a
 * non-finishing Activity, so other contexts show nothing. Overlay views fade in and out, then
 * remove themselves, and the other views still alive in the same group slide to make room. The
 * last system Toast is held weakly so the next one can cancel it, and on API 25 its internal
 * handler is wrapped by reflection before show.
 */
package com.aldalix.classextend

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.aldalix.base.BaseApp
import com.aldalix.xnzx.databinding.ClassroomMemberToastBinding
import com.aldalix.xnzx.databinding.ClassroomToastBinding
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import kotlin.math.min

fun showMemberToast(ctx: Context?, uid: String, strId: Int, opt: ToastOptions = ToastOptions()) =
    try {
        // The empty let makes both branches of the try return Unit; a null ctx throws at ctx!!,
        // and that exception is caught and printed like a missing resource.
        ctx!!.resources.getString(strId).also { showMemberToast(ctx, uid, it, opt) }.let {}
    } catch (e: Exception) {
        e.printStackTrace()
    }

/**
 * All member toasts of one uid share the group "member_$uid", so repeated messages for that user
 * stack together.
 */
fun showMemberToast(ctx: Context?, uid: String, text: String, opt: ToastOptions = ToastOptions()) =
    showListToast(ctx, "member_$uid", text, opt) { act, str ->
        ClassroomMemberToastBinding.inflate(LayoutInflater.from(act))
            .apply { this.txt.text = str }.root
    }

fun showClassroomToast(context: Context?, resId: Int, duration: Long = 3000) =
    try {
        context!!.resources.getString(resId).also { showClassroomToast(context, it, duration) }.let {}
    } catch (e: Exception) {
        e.printStackTrace()
    }

/**
 * One options object is shared and rewritten by every classroom toast, so it only holds the values
 * of the latest call.
 */
private val classroomToastOptions = ToastOptions()
fun showClassroomToast(context: Context?, text: String, duration: Long = 3000) {
    ((context as? Activity) ?: return).let {
        // Anchors the toast at the window's center; with a 1080x1920 decor view that is (540,
        // 960).
        classroomToastOptions.fromX = it.window.decorView.width * 0.5f
        classroomToastOptions.fromY = it.window.decorView.height * 0.5f
        classroomToastOptions.duration = duration
        showListToast(it, "classroom_center", text, classroomToastOptions) { act, str ->
            ClassroomToastBinding.inflate(LayoutInflater.from(act)).apply { this.txt.text = str }.root
        }
    }
}

/**
 * Group name to live overlay views; the references are weak and cleared ones are dropped on the
 * next show in that group.
 */
private val toastLists = mutableMapOf<String, MutableList<WeakReference<View>>>()

fun showListToast(
    context: Context?, listName: String, text: CharSequence, opt: ToastOptions = ToastOptions(), viewMaker: (Activity, CharSequence) -> View
) = runOnUi(context) {
    // runOnUi also accepts Fragment and BaseApp contexts, but only an Activity context gets past
    // this line.
    val activity = ((context as? Activity) ?: return@runOnUi)
    val view = viewMaker(activity, text)
    toastLists.getOrPut(listName) { mutableListOf() }
        .also { initToast(activity, view, opt, it) }
}

private fun initToast(ctx: Activity, toast: View, options: ToastOptions, list: MutableList<WeakReference<View>>) {
    ctx.window.addContentView(toast, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // The view starts invisible because its size, needed for placement, is only known after
    // layout; post runs once it is measured.
    toast.alpha = 0f
    toast.post {
        val (gravity, fromX, fromY, offsetXRatio, offsetYRatio, gapSize, duration, fadeDuration) = options
        // The offset ratios pick the anchor point inside the view: with ratio 0.5 and width 200,
        // fromX 540 puts the left edge at 440.
        var x = fromX - toast.width * offsetXRatio
        var y = fromY - toast.height * offsetYRatio
        toast.x = x
        toast.y = y

        // Values above 1 are clamped, so the toast fades in, stays opaque, then fades out. The peak
        // is half the duration counted in fade times, so each fade takes fadeDuration ms.
        ValueAnimator.ofFloat(0f, duration / 2f / fadeDuration, 0f).apply {
            this.duration = duration
            addUpdateListener { (it.animatedValue as? Float)?.let { v -> toast.alpha = min(1f, v) } }
            // The view removes itself when the fade ends, which later clears its weak reference in
            // the group list.
            onEnd { toast.removeSelf() }
            start()
        }

        // Newest toast goes first; older ones are stacked next to it according to the gravity
        list.removeAll { it.get() == null }
        list.add(0, WeakReference(toast))
        // x and y carry the edge of the previously placed view: for TOP and START the older views
        // move up or left from the newest, for BOTTOM and END they move down or right after it.
        for (v in list.map { it.get() }.filterNotNull()) {
            if (v != toast) v.let { view ->
                when (gravity) {
                    Gravity.TOP -> {
                        // Example with TOP: the new toast at y 450, an older one 80 high and a gap
                        // of 10 go to y 360.
                        y -= view.height + gapSize
                        x = fromX - view.width * offsetXRatio
                    }
                    Gravity.START -> {
                        x -= view.width + gapSize
                        y = fromY - view.height * offsetYRatio
                    }
                    Gravity.BOTTOM -> {
                        x = fromX - view.width * offsetXRatio
                    }
                    Gravity.END -> {
                        y = fromY - view.height * offsetYRatio
                    }
                }
                // The newest toast is skipped here because it was already placed directly above.
                view.animate().x(x).y(y).start()
            }
            when (gravity) {
                Gravity.BOTTOM -> y += v.height + gapSize
                Gravity.END -> x += v.width + gapSize
            }
        }
    }
}

fun showToast(context: Context?, text: CharSequence, cb: ((Toast) -> Unit)? = null) = showToast(context, text, Toast.LENGTH_SHORT, cb)
fun Context.showToast(text: CharSequence) = showToast(this, text)
fun Context.showToast(resId: Int) = showToast(this, resId)
fun showToast(context: Context?, resId: Int, cb: ((Toast) -> Unit)? = null) = showToast(context, resId, Toast.LENGTH_SHORT, cb)
fun showToast(context: Context?, resId: Int, duration: Int, cb: ((Toast) -> Unit)? = null) {
    context ?: return
    showToast(
        context, (try {
            context.resources.getString(resId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return), duration, cb
    )
}

fun showToast(context: Context?, text: CharSequence, duration: Int, cb: ((Toast) -> Unit)? = null) = runOnUi(context) {
    // Cancels the previous toast only if it has not been collected yet.
    if (toast != null) toast?.cancel()
    val t = Toast.makeText(context, text, duration)
    // cb can adjust the Toast before it is shown.
    if (cb != null) cb(t)
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) hookToast(t)
    t.show()
    toast = t
}

private inline fun foundActivity(context: Context?) = (when (context) {
    is Fragment -> context.activity?.let { if (!it.isFinishing) context.activity else null }
    is Activity -> if (!context.isFinishing) context else null
    is BaseApp -> context.activity?.let { if (!it.isFinishing) context.activity else null }
    else -> null
})

/**
 * Returns null without running anything when no usable Activity is found.
 */
private fun runOnUi(context: Context?, runnable: Runnable) = foundActivity(context)?.runOnUiThread(runnable)

/**
 * The weak reference keeps the last Toast from being held after it is collected.
 */
private var toastRef = WeakReference<Toast>(null)
private var toast: Toast?
    get() = toastRef.get()
    set(v) { toastRef = WeakReference(v) }

private var fieldTN:Field? = null
private var fieldTNHandler:Field? = null
private fun initToastFields():Boolean {
    if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) return false
    // Once the fields are cached, later calls skip the reflection lookup.
    if(fieldTN != null || fieldTNHandler != null) return true
    try {
        fieldTN = Toast::class.java.getDeclaredField("mTN")
        fieldTN!!.isAccessible = true
        fieldTNHandler = fieldTN!!.type.getDeclaredField("mHandler")
        fieldTNHandler!!.isAccessible = true
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

// On API 25, replaces the handler of the toast's internal TN with a SafelyHandlerWrapper
private fun hookToast(toast: Toast?) {
    toast ?: return
    if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) return
    if(!initToastFields()) return
    try{
        // The reflected fields are read only after initToastFields has returned true, so they are
        // set here.
        val tn = fieldTN!!.get(toast)
        val handler = fieldTNHandler!!.get(tn) as Handler
        fieldTNHandler!!.set(tn, SafelyHandlerWrapper(handler))
    } catch (e:Exception) {
        e.printStackTrace()
    }
}
