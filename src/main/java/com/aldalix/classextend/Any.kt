/*
 * Extension helpers for JSON objects stored as strings in SharedPreferences, shortcuts into the
 * lifecycle and animator listener builders, navigation bar visibility across API levels, and
 * reflective ViewBinding inflation added on top of an activity's content.
 */
package com.aldalix.classextend

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi
import androidx.viewbinding.ViewBinding
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Returns jObj when the key is absent or the stored text fails to parse or convert. The default is
 * a fresh empty JsonObject on each call, so callers may change it freely.
 */
fun SharedPreferences.getJsonObject(key: String, jObj: JsonObject = JsonObject()): JsonObject {
    var str = this.getString(key, null) ?: return jObj
    return try {
        JsonParser.parseString(str).toObject()
    } catch (e: Exception) {
        e.printStackTrace()
        jObj
    }
}
/**
 * Only writes into the editor; nothing is saved until the caller runs apply or commit.
 */
fun SharedPreferences.Editor.setJsonObject(key: String, jObj: JsonObject): SharedPreferences.Editor {
    return this.putString(key, jObj.toString())
}
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
fun ViewPropertyAnimator.startListen(): ViewPropertyAnimatorListenerWrapper {
    return ViewPropertyAnimatorListenerWrapper(this)
}
/**
 * Entities are removed outright, not turned into spaces: "a&nbsp;b" becomes "ab".
 */
val String.withoutHtmlSpace: String
    get() = Regex("&nbsp;|&ensp;|&emsp;|&thinsp;|&zwnj;|&zwj;").replace(this, "")

/**
 * Nothing is registered until confirm is called on the returned builder.
 */
fun Application.listenActivityLifecycle() : ActivityLifecycleListener {
    return ActivityLifecycleListener(this)
}

fun Activity.showNavigationBar() {
    // On API 30 and later, a null controller, as before the decor view is attached, makes this do
    // nothing. Older versions clear only the hide-navigation bit and keep the other flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.decorView.windowInsetsController?.show(WindowInsets.Type.navigationBars())
    else @Suppress("DEPRECATION") window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
}
/**
 * Does nothing when the view's context is not itself an Activity, for example a wrapped context.
 */
fun View.showNavigationBar() = (context as? Activity)?.showNavigationBar()

fun Activity.hideNavigationBar() {
    val decorView = window.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) decorView.windowInsetsController?.hide(WindowInsets.Type.navigationBars())
    else @Suppress("DEPRECATION") decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
}
fun View.hideNavigationBar() = (context as? Activity)?.hideNavigationBar()

/**
 * Calls the binding class's static inflate(LayoutInflater) and adds its root to the window above
 * the existing content. Returns null on any failure, such as a missing method.
 */
inline fun <reified T:ViewBinding> Activity.addContentView(params: ViewGroup.LayoutParams): T? {
    return try {
        (T::class.java.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as T).also {
            window.addContentView(it.root, params)
        }
    } catch (e: Exception) {
        null
    }
}
/**
 * Same as addContentView, except the root fills the window in both dimensions.
 */
inline fun <reified T: ViewBinding> Activity.addFullView(): T? {
    val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return try {
        (T::class.java.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as T).also {
            window.addContentView(it.root, params)
        }
    } catch (e: Exception) {
        null
    }
}
