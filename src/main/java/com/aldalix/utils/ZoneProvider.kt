/*
 * Holds a mutable rectangle as origin and size, exposed read-only through ZoneProviderI so holders
 * of the interface can read it but not change it; every setter returns this same instance, so
 * calls chain.
 */
package com.aldalix.utils

class ZoneProvider(
    private var _x: Float = 0f,
    private var _y: Float = 0f,
    private var _w: Float = 0f,
    private var _h: Float = 0f,
) : ZoneProviderI {

    override val x: Float get() = _x
    override val y: Float get() = _y
    override val w: Float get() = _w
    override val h: Float get() = _h

    /**
     * Replaces all four values at once, storing them as given with no checks on sign or size.
     */
    fun set(x: Float, y: Float, w: Float, h: Float) = apply {
        this._x = x
        this._y = y
        this._w = w
        this._h = h
    }

    fun setX(v: Float) = apply {
        this._x = v
    }

    fun setY(v: Float) = apply {
        this._y = v
    }

    fun setW(v: Float) = apply {
        this._w = v
    }

    fun setH(v: Float) = apply {
        this._h = v
    }
}
