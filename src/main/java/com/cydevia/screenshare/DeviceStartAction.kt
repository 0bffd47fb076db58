package com.cydevia.screenshare

import com.cydevia.screenshare.adb.AndroidDevice
import kotlin.jvm.functions.Function1

/**
 * Fixes the mode at construction, so callers that take only a device can start it in that mode.
 */
private class DeviceStartAction(
    private val onStart: (AndroidDevice, CydeviaMode) -> Unit,
    private val mode: CydeviaMode
) : Function1<AndroidDevice, Unit> {
    override fun invoke(device: AndroidDevice) {
        onStart(device, mode)
    }
}
