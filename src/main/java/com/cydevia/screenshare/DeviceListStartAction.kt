/*
 * Binds one device to an onStart callback so it can be used as a no-argument action. The class is
 * private, so only this file can use it.
 */
package com.cydevia.screenshare

import com.cydevia.screenshare.adb.AndroidDevice

private class DeviceListStartAction(
    private val device: AndroidDevice,
    private val onStart: (AndroidDevice) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onStart(device)
    }
}
