/*
 * Reads values from a possibly null bundle, using the default when the bundle or the key is
 * missing.
 */
package com.aldalix.classextend

import android.os.Bundle

fun Bundle?.getStringOr(key:String, default:String = "") : String {
    return this?.getString(key, default) ?: default
}

fun Bundle?.getIntOr(key:String, default:Int = 0) : Int {
    return this?.getInt(key, default) ?: default
}
