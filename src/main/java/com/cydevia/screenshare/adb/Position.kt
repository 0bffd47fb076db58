/*
 * Pairs a point with a size; a touch message writes the point as two ints and the size as two
 * shorts.
 */
package com.cydevia.screenshare.adb

import android.graphics.Point
import android.util.Size

data class Position(
    val point: Point,
    val size: Size
)
