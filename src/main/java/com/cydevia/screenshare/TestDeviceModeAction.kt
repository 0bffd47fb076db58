/*
 * A singleton no-op callback taking a device and a CydeviaMode, ignoring both.
 */
package com.cydevia.screenshare

import com.cydevia.screenshare.adb.AndroidDevice

object TestDeviceModeAction: (AndroidDevice, CydeviaMode) -> Unit {
	override fun invoke(device: AndroidDevice, mode: CydeviaMode) {
	}
}
