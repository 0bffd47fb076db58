/*
 * Shows a long snackbar naming the device serial, then runs the Wi-Fi connect callback for that
 * device.
 */
package com.cydevia.screenshare

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import com.cydevia.screenshare.adb.AndroidDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiConnectAction(
    private val scope: CoroutineScope,
    private val onConnectThroughWifi: (AndroidDevice) -> Unit,
    private val scaffoldState: ScaffoldState
) : Function1<AndroidDevice, Unit> {
    override fun invoke(device: AndroidDevice) {
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched
        // coroutine and the callback below runs without waiting for it.
        scope.launch {
            scaffoldState.snackbarHostState.showSnackbar(
                "Trying to enable WiFi connection (adb tcpip) for device ${device.serial}...",
                duration = SnackbarDuration.Long
            )
        }
        onConnectThroughWifi(device)

    }
}
