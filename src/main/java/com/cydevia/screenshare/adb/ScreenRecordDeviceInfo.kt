/*
 * Holds a name with a width and height as one immutable value.
 */
package com.cydevia.screenshare.adb

data class ScreenRecordDeviceInfo(
    val name: String,
    val width: Int,
    val height: Int
)
