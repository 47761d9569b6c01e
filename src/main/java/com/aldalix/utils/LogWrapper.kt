package com.aldalix.utils

import android.util.Log

/**
 * android.util.Log behind a switch: while enabled is false nothing is logged.
 */
class LogWrapper {
    var enabled = true

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        if (enabled) Log.w(tag, msg)
    }
}
