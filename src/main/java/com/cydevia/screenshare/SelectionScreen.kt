package com.cydevia.screenshare

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.cydevia.screenshare.adb.AndroidDevice
import com.google.android.gms.ads.MobileAds

/**
 * The device screen: Mirror/Project tabs over the list of phones, the connect and settings actions,
 * the refresh control, the stop button while projecting and the banner.
 */
@Composable
fun SelectionScreen(
    devices: List<AndroidDevice>,
    projectionRunning: Boolean,
    onRefreshDevices: () -> Unit,
    onEnableAdbTcpIp: (AndroidDevice) -> Unit,
    onSelectDeviceAndMode: (AndroidDevice, CydeviaMode) -> Unit,
    onStopProjection: () -> Unit,
    onConnectNewDevice: (String, Int) -> Unit,
    isPremiumEnabled: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()
    val selectedIndex = remember(calculation = SelectedIndexState)
    val connectionDialogVisible = remember { mutableStateOf(false) }
    val adsInitialized = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        MobileAds.initialize(context) { bannerViewAdsInit(adsInitialized) }
    }
    val topBarActions = remember(connectionDialogVisible) { SelectionTopBarActions(connectionDialogVisible) }

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.toolbar_title)) },
                actions = { topBarActions(this) }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = selectedIndex.value) {
                CydeviaMode.values().forEach { mode ->
                    Tab(
                        selected = selectedIndex.value == mode.ordinal,
                        onClick = { selectedIndex.value = mode.ordinal },
                        text = { Text(mode.name) },
                        icon = { TabsModeIcon(mode.ordinal)() }
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val itemContent = DeviceListItemContent(
                    devices, this,
                    DeviceStartAction(onSelectDeviceAndMode, CydeviaMode.values()[selectedIndex.value]),
                    WifiConnectAction(scope, onEnableAdbTcpIp, scaffoldState)
                )
                val keyAt = DeviceListKeyAt({ "${(it as AndroidDevice).serial}|${it.devpath}" }, devices)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        devices.size,
                        key = { keyAt(it) ?: it },
                        contentType = DeviceListContentTypeAt(DeviceListNoContentType, devices)
                    ) { index -> itemContent(this, index) }
                }
                FloatingActionButton(
                    onClick = onRefreshDevices,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                ) {
                    Icon(painterResource(R.drawable.baseline_sync_alt_white_24), "Refresh")
                }
                if (projectionRunning) {
                    FloatingActionButton(
                        onClick = StopProjectionAction(onStopProjection),
                        modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)
                    ) {
                        Icon(painterResource(R.drawable.baseline_stop_circle_24), "Stop projection")
                    }
                }
            }
            if (adsInitialized.value && !isPremiumEnabled) {
                AndroidView(factory = BannerViewFactory, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    if (connectionDialogVisible.value) {
        ConnectionDialog(connectionDialogVisible, onConnectNewDevice)
    }
}

/**
 * Asks for the ip and port of a phone to connect to over Wi-Fi.
 */
@Composable
fun ConnectionDialog(visible: MutableState<Boolean>, onConnectNewDevice: (String, Int) -> Unit) {
    val ipState = remember(calculation = ConnectionDialogIpState)
    val portState = remember(calculation = ConnectionDialogPortState)
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text(stringResource(R.string.dialog_connect_title)) },
        text = {
            Column {
                Text(stringResource(R.string.dialog_connect_text))
                Text(
                    stringResource(R.string.how_to_connect_start) +
                        stringResource(R.string.how_to_connect_link) +
                        stringResource(R.string.how_to_connect_end)
                )
                OutlinedTextField(
                    value = connectionDialogIp(ipState),
                    onValueChange = ConnectionDialogIpChange(ipState),
                    label = { Text("IP") }
                )
                OutlinedTextField(
                    value = connectionDialogPort(portState),
                    onValueChange = ConnectionDialogPortChange(portState),
                    label = { Text("Port") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                ConnectionDialogConnectAction(portState, ipState, onConnectNewDevice)()
                visible.value = false
            }) {
                Text(stringResource(R.string.but_connect))
            }
        }
    )
}

fun connectionDialogIp(ipState: MutableState<String>): String = ipState.value

fun connectionDialogPort(portState: MutableState<String>): String = portState.value

fun setConnectionDialogIp(ipState: MutableState<String>, ip: String) {
    ipState.value = ip
}

fun setConnectionDialogPort(portState: MutableState<String>, port: String) {
    portState.value = port
}

fun setBannerAdsInitialized(adsInitialized: MutableState<Boolean>, initialized: Boolean) {
    adsInitialized.value = initialized
}
