/*
 * Handles messages on the main looper by passing them to a wrapped handler, printing and
 * swallowing any Exception it throws; Errors still propagate.
 */
package com.aldalix.classextend

import android.os.Handler
import android.os.Looper
import android.os.Message

internal class SafelyHandlerWrapper(private val impl: Handler) : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        try {
            impl.handleMessage(msg)
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }
}
