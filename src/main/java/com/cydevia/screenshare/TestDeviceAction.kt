/*
 * A singleton no-op callback that accepts an AndroidDevice and ignores it.
 */
package com.cydevia.screenshare

import com.cydevia.screenshare.adb.AndroidDevice

object TestDeviceAction:(AndroidDevice) -> Unit {
	override fun invoke(it: AndroidDevice) {
	}
}
