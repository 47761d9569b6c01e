/*
 * Wraps a bitmap in an anti-aliased rounded drawable with fixed bounds; the one-size overload
 * passes the same value as width and height.
 */
package com.aldalix.classextend

import android.content.res.Resources
import android.graphics.Bitmap
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

fun Bitmap.toCircleDrawable(width:Int, height:Int, resources: Resources):RoundedBitmapDrawable {
    val drawable = RoundedBitmapDrawableFactory.create(resources, this)
    // The radius is half the width, so a size of 100 gives radius 50 and a circle; if the height
    // differs, the result is a rounded shape, not a circle.
    drawable.cornerRadius = 0.5f * width
    drawable.setAntiAlias(true)
    drawable.setBounds(0,0,width, height)
    return drawable
}

fun Bitmap.toCircleDrawable(size:Int, resources: Resources):RoundedBitmapDrawable {
    return toCircleDrawable(size, size, resources)
}
