/*
 * Mutable data class of toast settings with defaults: direction defaults to Gravity.BOTTOM,
 * duration to 3000 and fade to 100.
 */
package com.aldalix.classextend

import android.view.Gravity

data class ToastOptions(
    /**
     * 方向，取值为 Gravity 常量
     */
    var direction: Int = Gravity.BOTTOM,
    var fromX: Float = 0f,
    var fromY: Float = 0f,
    var anchorX: Float = 0.5f,
    var anchorY: Float = 0.5f,
    var gap: Float = 3f,
    var duration: Long = 3000L,
    var fadeDuration: Long = 100,
)
