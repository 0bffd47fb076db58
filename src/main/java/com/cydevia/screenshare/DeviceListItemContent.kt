/*
 * Renders one entry of a lazy device list as a full-width, centered, padded card that starts the
 * chosen device when tapped. The device list, the enclosing box scope and both callbacks are fixed
 * at construction, so each call only needs an index. The Wi-Fi callback is passed on to
 * DeviceListRow.
 */
package com.cydevia.screenshare

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydevia.screenshare.adb.AndroidDevice

class DeviceListItemContent(
    private val items: List<AndroidDevice>,
    private val boxScope: BoxScope,
    private val onStart: (AndroidDevice) -> Unit,
    private val onConnectThroughWifi: (AndroidDevice) -> Unit
) {
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val device = items[index]
        // align is only available as a BoxScope extension, so it is applied inside with(boxScope)
        // before padding and click handling are chained on.
        val modifier =
            with(boxScope) { Modifier.fillMaxWidth().align(Alignment.Center) }.padding(4.dp).clickable(onClick = {
                onStart(device)
            })
        // The card's own onClick also calls onStart for this same device.
        Card(modifier = modifier, onClick = {
            onStart(device)
        }) {
            DeviceListRow(device, onConnectThroughWifi)
        }
    }
}
