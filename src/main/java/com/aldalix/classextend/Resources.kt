/*
 * Reads a float resource into one file-level TypedValue that every call reuses, returning 0 when
 * the lookup throws.
 */
package com.aldalix.classextend

import android.content.res.Resources
import android.util.TypedValue

val typedValue = TypedValue()

fun Resources.findFloat(id:Int):Float {
    return try {
        getValue(id, typedValue, true)
        typedValue.float
    } catch (e:Exception) {
        e.printStackTrace()
        0.0f
    }
}
