/*
 * Holds an integer type and a text string as one immutable value.
 */
package com.cydevia.screenshare.adb

data class DeviceMessage(
    val type: Int,
    val text: String
)
