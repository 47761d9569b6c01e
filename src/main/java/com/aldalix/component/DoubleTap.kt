/*
 * Reports a double tap: check() is true when it comes within interval ms of the previous call, and
 * every call resets the timing.
 */
package com.aldalix.component

class DoubleTap {
    constructor(interval: Long = 750L) {
        this.interval = interval;
    }

    var interval: Long = 750L;

    private var prevTime: Long = 0L;

    fun check(): Boolean = System.currentTimeMillis().let {
        val ret = it - prevTime < interval;
        prevTime = it;
        return ret;
    }
}
