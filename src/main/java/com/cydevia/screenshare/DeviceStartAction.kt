/*
 * Adapts a two-argument start callback into a one-argument device callback by always passing the
 * mode fixed at construction.
 */
package com.cydevia.screenshare

import com.cydevia.screenshare.adb.AndroidDevice

class DeviceStartAction(
    private val onStart: (AndroidDevice, CydeviaMode) -> Unit,
    private val mode: CydeviaMode
) : Function1<AndroidDevice, Unit> {
    override fun invoke(device: AndroidDevice) {
        onStart(device, mode)
    }
}
