/*
 * Draws one device row across the full width, with its items spread apart and centred vertically.
 * The row shows a status icon, a text label built from the serial, product and model, and a button
 * that passes the device to onConnectThroughWifi.
 */
package com.cydevia.screenshare

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cydevia.screenshare.adb.AndroidDevice

private const val TAG = "DeviceListRow"

@Composable
fun DeviceListRow(
    device: AndroidDevice,
    onConnectThroughWifi: (AndroidDevice) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the exact state string "device" gets the check icon; every other value, including
        // null, gets the error icon.
        val icon = if (device.stateStr == "device") {
            R.drawable.baseline_check_circle_outline_24
        } else {
            R.drawable.baseline_error_outline_24
        }
        // Runs again each time this row recomposes, so it can log many times for one device.
        Log.d(TAG, "Device state=${device.state} -> $device")
        Icon(painterResource(icon), "", modifier = Modifier.size(40.dp))
        // Builds the label step by step. For example, serial "abc", product "p" and model "m" give
        // "abc - p (m)", while a blank serial and product with model "m" give "no serial (m)".
        var info = if (device.serial.isNullOrBlank()) {
            "no serial"
        } else {
            "${device.serial}"
        }
        // Comparing with true makes a null product count as blank, so it is skipped.
        if (device.product?.isNotBlank() == true) {
            info += " - ${device.product}"
        }
        info = if (device.model.isNullOrBlank()) {
            info
        } else {
            "$info (${device.model})"
        }

        Text(info)
        // The button shows the same icon whatever the device's state.
        IconButton(
            onClick = {
                onConnectThroughWifi(device)
            }
        ) {
            Icon(painterResource(R.drawable.baseline_wifi_off_24), "")
        }
    }
}
