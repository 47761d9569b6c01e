package com.aldalix.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Calls the action when the system closes its dialogs (Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent on
 * a home or recent-apps press) between start() and stop(). Starting twice or stopping before a
 * start does nothing.
 */
class ActionCloseSystemDialogsListener(private val context: Context) {
    private var action: (() -> Unit)? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) action?.invoke()
        }
    }

    fun onAction(func: () -> Unit): ActionCloseSystemDialogsListener {
        action = func
        return this
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun start() {
        if (registered) return
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        registered = true
    }

    fun stop() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }
}
