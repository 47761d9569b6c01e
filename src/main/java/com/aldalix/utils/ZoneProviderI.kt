/*
 * Describes a rectangle by origin and size and derives its edges from them; for example, x = 10
 * and w = 5 give left 10 and right 15.
 */
package com.aldalix.utils

interface ZoneProviderI {
    val x: Float
    val y: Float
    val w: Float
    val h: Float

    val left: Float
        get() {
            return x
        }

    val right: Float
        get() {
            return x + w
        }

    val top: Float
        get() {
            return y
        }

    val bottom: Float
        get() {
            return y + h
        }


    data class Pos(
        var x: Float = 0f,
        var y: Float = 0f
    )
}
