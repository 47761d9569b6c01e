package com.aldalix.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

object StatusBarUtil {
    /**
     * Light (dark-icon) status bar. translucent draws the content under a transparent status
     * bar, otherwise the bar is white. Called before setContentView.
     */
    @JvmStatic
    fun setLightStatusBar(activity: Activity, isLight: Boolean, translucent: Boolean) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = if (translucent) Color.TRANSPARENT else Color.WHITE
        var flags = window.decorView.systemUiVisibility
        if (translucent) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = if (isLight) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        window.decorView.systemUiVisibility = flags
    }
}
